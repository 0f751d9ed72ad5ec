// Stand-in for the Facebook Android SDK, a sign-in service: its login screen. The user gives a
// name and logs in, which opens a session on the stand-in's server, or cancels.
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.UUID;

public class LoginActivity extends Activity {
    public EditText name;
    public Button login;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        name = new EditText(this);
        name.setHint("Name");
        layout.addView(name);
        login = new Button(this);
        login.setText("Log in to " + getIntent().getStringExtra("client_id"));
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String token = UUID.randomUUID().toString();
                Facebook.sessions.put(token, name.getText().toString());
                setResult(RESULT_OK, new Intent().putExtra("access_token", token).putExtra("expires_in", "5184000"));
                finish();
            }
        });
        layout.addView(login);
        setContentView(layout);
    }
}

// Stand-in for Amazon's in-app purchasing SDK, a billing service: where a purchase updates
// request starts, as a count of receipts already listed.
package com.amazon.inapp.purchasing;

public class Offset {
    public static final Offset BEGINNING = new Offset(0);

    final int position;

    Offset(int position) {
        this.position = position;
    }
}

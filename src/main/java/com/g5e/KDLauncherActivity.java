/*
 * Holds the app at startup until the expansion files listed in the fsExtra.manifest asset pass the
 * downloader library's existence-and-size check. If a file fails the check, it starts
 * KDDownloadService, shows a progress bar and status text, and follows the service's state and
 * progress callbacks. Once the files are present, or the download completes, it deletes legacy
 * unpacked assets and starts the activity named by the KD_LAUNCH_EXE meta-data. The manifest is
 * parsed into the size/path descriptors in m_Assets, which both the delivery check and the launch
 * step read. The client stub is created only with the download UI; it is connected in onResume and
 * disconnected in onStop, and the remote service proxy exists only after onServiceConnected.
 */
package com.g5e;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Messenger;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.vending.expansion.downloader.DownloadProgressInfo;
import com.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.android.vending.expansion.downloader.Helpers;
import com.android.vending.expansion.downloader.IDownloaderClient;
import com.android.vending.expansion.downloader.IDownloaderService;
import com.android.vending.expansion.downloader.IStub;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Collection;
import java.util.HashSet;

public class KDLauncherActivity extends KDBaseActivity implements IDownloaderClient {
	private static final String LOG_TAG = "g5launcher";
	private TextView m_ProgressText;
    private ProgressBar m_ProgressBar;
    /**
     * Last state handled by onDownloadStateChanged; a repeated state is ignored. Starts at 0.
     */
    private int m_State;
    private IStub m_DownloaderClientStub;
    private IDownloaderService m_RemoteService;
    private AlertDialog m_CellMessage;
	private AlertDialog m_FatalMessage;
	/**
	 * Filled from the manifest in expansionFilesDelivered. AssetDescriptor's equals and hashCode
	 * make a line repeated with the same size and path count once. Stays empty when the manifest
	 * is missing, which makes the delivery check pass and skips the legacy cleanup.
	 */
	private Collection<AssetDescriptor> m_Assets=new HashSet<AssetDescriptor>();
	
	/**
	 * Returns true only when every parsed entry passes the file check, stopping at the first that
	 * fails. A read or parse error is printed, and only the entries read before it are checked, so
	 * a missing manifest yields an empty set and true.
	 */
	boolean expansionFilesDelivered() {
	    Reader reader = null;
	    try {
	    	reader = new InputStreamReader(getAssets().open("fsExtra.manifest"));
			readAssetDescriptors(m_Assets,reader);
		} catch (Exception e) {
			System.err.println(e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
		
		boolean result=true;		
		for (AssetDescriptor asset:m_Assets) {
			if (!Helpers.doesFileExist(this, asset.file.toString(), asset.size, false)) {
				result=false;
				break;
			}
		}
		
		return result;
	}
    
    /**
     * Creates the client stub bound to KDDownloadService and places the progress bar and status
     * text in the absolute layout. It also prepares, without showing them, the cellular-permission
     * and fatal-error dialogs that onDownloadStateChanged toggles.
     */
    private void initializeDownloadUI() {
        m_DownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, KDDownloadService.class);
        
		AbsoluteLayout layout=getAbsoluteLayout();
		
		// An alpha of 0xA0 (160 of 255) gives a semi-transparent black backdrop behind the
		// overlay.
		layout.setBackgroundColor(0xA0000000);
		
		DisplayMetrics display=getDisplayMetrics();
        // Set up the layout
        m_ProgressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        
        // Sizes scale from a 240 dpi base. Example at 1280x720 and 240 dpi: width 640, height
        // 1280/80*240/240 = 16, x 320 (centred), y 720*4/5+30 = 606. widthPixels/80 is truncated
        // before the dpi scaling is applied.
        m_ProgressBar.setLayoutParams(new AbsoluteLayout.LayoutParams(
        		display.widthPixels/2,
        		display.widthPixels/80*display.densityDpi/240,
        		display.widthPixels/4,
        		(display.heightPixels*4/5)+(30*display.densityDpi)/240));
        
        // Provisional range; the first onDownloadProgress call replaces it with the scaled byte
        // total.
        m_ProgressBar.setMax(1000);
        
        layout.addView(m_ProgressBar);

        
        m_ProgressText = new TextView(this);
        // Same example: width 2560/3 = 853, height 100, x 213, y 576-75 = 501. The text box
        // therefore ends at 601, just above the bar at 606, and bottom gravity keeps the text next
        // to the bar.
        m_ProgressText.setLayoutParams(new AbsoluteLayout.LayoutParams(
        		(display.widthPixels*2)/3,
        		(100*display.densityDpi)/240,
        		display.widthPixels/6,
        		(display.heightPixels*4/5)-(75*display.densityDpi)/240));
        
        m_ProgressText.setTextColor(Color.WHITE);
        m_ProgressText.setShadowLayer(2, 0, 0, Color.BLACK);
        m_ProgressText.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);

        layout.addView(m_ProgressText);
        
		
        //
        // Cellular message
        //
        m_CellMessage = new AlertDialog.Builder(this).create();
        // Outside taps do not close the dialog, and cancelling it with back finishes the activity.
        m_CellMessage.setCanceledOnTouchOutside(false);
        m_CellMessage.setMessage(getString(R.string.text_paused_cellular));
        m_CellMessage.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();				
			}
		});
        // Permits cellular transfers and then asks the service to continue. This relies on
        // m_RemoteService, which is set in onServiceConnected.
        m_CellMessage.setButton(DialogInterface.BUTTON_POSITIVE,getString(R.string.text_button_resume_cellular), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Resume the downloads over cellular
                    m_RemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
                    m_RemoteService.requestContinueDownload();
                    dialog.dismiss();
                }
            }
        );
        // Opens the Wi-Fi settings screen without changing the download flags.
        m_CellMessage.setButton(DialogInterface.BUTTON_NEUTRAL,getString(R.string.text_button_wifi_settings), new DialogInterface.OnClickListener() {
                // Change WiFi settings
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Launch the settings activity so that the user can modify the settings.
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                }
            }
        );
        
        //
        // Fatal download error messages etc
        //  
		m_FatalMessage = new AlertDialog.Builder(this).create();
        m_FatalMessage.setCanceledOnTouchOutside(false);
        m_FatalMessage.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();				
			}
		});
        // Any way out of the fatal dialog, whether OK or cancel, ends the activity.
        m_FatalMessage.setButton(DialogInterface.BUTTON_NEUTRAL, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();				
			}
		});
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        
        // When the check passes, or the library reports that no download is required, control
        // falls through to proceedAndLaunch.
        if (!expansionFilesDelivered()) {
            try {
                // Build an Intent to start this activity from the Notification
                Intent launchIntent=getIntent();
                // The notification intent copies the launching intent's action and categories, so
                // tapping the download notification reopens this activity the way it was first
                // started. NEW_TASK is needed for a start from a notification, and CLEAR_TOP
                // clears any activities above an existing instance.
                Intent intentToLaunchThisActivityFromNotification = new Intent(this, this.getClass());
                intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());
                if (launchIntent.getCategories()!=null) {
                	for (String category:launchIntent.getCategories()) {
                		intentToLaunchThisActivityFromNotification.addCategory(category);
                	}
                }

                // Build PendingIntent used to open this activity from Notification
                PendingIntent pendingIntent = PendingIntent.getActivity(
                    this,
                    0, 
                    intentToLaunchThisActivityFromNotification, 
                    PendingIntent.FLAG_UPDATE_CURRENT);

                // Request to start the download
                int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent, KDDownloadService.class);
                // Returning keeps the activity on the download screen; completion arrives later
                // through onDownloadStateChanged.
                if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                	initializeDownloadUI();
                	return;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // The error is only logged, and the app launches anyway.
                Log.e(LOG_TAG, "Cannot find own package! MAYDAY!");
                e.printStackTrace();
            }
        }
        
        proceedAndLaunch();
	}

	@Override
	protected void onResume() {
        // The stub is null when no download was started, so the connect and disconnect hooks do
        // nothing then.
        if (null != m_DownloaderClientStub)
			m_DownloaderClientStub.connect(this);
		super.onResume();
	}
	
	@Override
	protected void onStop() {
        if (null != m_DownloaderClientStub)
			m_DownloaderClientStub.disconnect(this);
		super.onStop();
	}

	@Override
	public void onServiceConnected(Messenger m) {
        // onClientUpdated gives the service this client's messenger so that state and progress
        // callbacks reach this activity; requestContinueDownload then starts or resumes the
        // transfer.
        m_RemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        m_RemoteService.onClientUpdated(m_DownloaderClientStub.getMessenger());
        
        // Action!
        m_RemoteService.requestContinueDownload();
	}

	@Override
	public void onDownloadStateChanged(int newState) {
        // A repeated state skips all UI work.
        if (m_State!=newState) {
        	m_State=newState;
        	
            // The status text and the logged message come from the same string resource for the
            // state.
            m_ProgressText.setText(Helpers.getDownloaderStringResourceIDFromState(newState));
            
            // Defaults are dashboard shown, bar indeterminate and no dialogs. Each case overrides
            // only what differs, and states not listed keep these defaults.
            boolean indeterminate			=true;
            boolean showDashboard	=true;
            boolean showCellMessage	=false;
            boolean showFatal		=false;
            
			String stateMessage = getString(Helpers.getDownloaderStringResourceIDFromState(newState));
			
			Log.i(LOG_TAG, stateMessage);
            
            switch (newState) {
           	case IDownloaderClient.STATE_IDLE:
                // STATE_IDLE means the service is listening, so it's
                // safe to start making calls via mRemoteService.
           		indeterminate			=true;
                break;
                
           	case IDownloaderClient.STATE_CONNECTING:
           	case IDownloaderClient.STATE_FETCHING_URL:
           		showDashboard			=true;
                indeterminate			=true;
                break;

           	case IDownloaderClient.STATE_DOWNLOADING:
           		showDashboard			=true;
           		indeterminate			=false;
           		break;
                	
           	case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
           		indeterminate			=false;
           		break;

           	case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
           	case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
           		showDashboard			=false;
           		showCellMessage			=true;
           		indeterminate			=false;
           		break;

           	case IDownloaderClient.STATE_PAUSED_ROAMING:
           	case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
           		indeterminate			=false;
           		break;

           	// Completion skips the UI updates below and launches the next activity.
           	case IDownloaderClient.STATE_COMPLETED:
           		proceedAndLaunch();
           		return;
           		
           	case IDownloaderClient.STATE_FAILED:
           	case IDownloaderClient.STATE_FAILED_CANCELED:
           	case IDownloaderClient.STATE_FAILED_FETCHING_URL:
           	case IDownloaderClient.STATE_FAILED_UNLICENSED:
           		// Failure states hide the dashboard and show the state's message in the fatal
           		// dialog.
           		showFatal=true;
           		showDashboard=false;
           		indeterminate=false;
           		break;
           	}

           	// The layout holds both the bar and the text, so its visibility controls the whole
           	// dashboard.
           	int newDashboardVisibility=showDashboard?View.VISIBLE:View.GONE;
           	if (getAbsoluteLayout().getVisibility()!=newDashboardVisibility)
           		getAbsoluteLayout().setVisibility(newDashboardVisibility);
           	
           	
			// A dialog is toggled only when its showing state differs from the wanted one.
			// Exceptions from show or dismiss are printed, not propagated.
			if (m_CellMessage.isShowing()!=showCellMessage)
				try {
	           		if (showCellMessage) {
	           			m_CellMessage.show();
	           		} else {
	           			m_CellMessage.dismiss();
	           		}
				} catch (Exception e) {
					e.printStackTrace();
				}
           		
           	if (m_FatalMessage.isShowing()!=showFatal)
           	    try {
					if (showFatal) {
						// The message is set right before showing, so the dialog names the failure
						// that opened it.
						m_FatalMessage.setMessage(stateMessage);
						m_FatalMessage.show();
					} else {
						m_FatalMessage.dismiss();
					}
           	    } catch (Exception e) {
					e.printStackTrace();
				}				
           	
			m_ProgressBar.setIndeterminate(indeterminate);
        }
	}

	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) {
		// Byte counts are shifted right by 8 (divided by 256) to fit an int. Example: a total of
		// 629145600 bytes gives a max of 2457600. Totals below 2^39 bytes stay in range.
		m_ProgressBar.setMax((int)(progress.mOverallTotal>>8));
		m_ProgressBar.setProgress((int)(progress.mOverallProgress>>8));	
	}

    @Override
    protected void onDestroy() {
       super.onDestroy();
    }
	
    /**
	 * Asks the user how to handle the back command
	 */
    @Override
	public void onBackPressed() {
		// Three choices: yes finishes without touching the download, no requests a pause when a
		// service is connected and finishes, and cancel only closes the dialog.
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setMessage(getString(R.string.text_close));
		alertDialog.setButton(Dialog.BUTTON_POSITIVE,getString(R.string.text_button_yes), new DialogInterface.OnClickListener() {
			@Override
            public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
            }
		});
		alertDialog.setButton(Dialog.BUTTON_NEUTRAL,getString(R.string.text_button_no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
                // Pause the service
                if (m_RemoteService!=null) {
                	m_RemoteService.requestPauseDownload();
                }
			}
		});	    	 
		alertDialog.setButton(Dialog.BUTTON_NEGATIVE,getString(R.string.text_button_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
			}
		});
		alertDialog.show();
	}

    /**
     * Deletes the files in folder that KDLegacyAssetFilter accepts; the filter itself walks
     * into the subfolders.
     */
    static void deleteLegacyAssets(File folder) throws IOException {
        // The filter empties subfolders while the listing runs and returns no directories, so this
        // loop deletes only plain files of this folder. A null listing deletes nothing, and the
        // first failed delete throws and leaves the remaining files.
        File[] files = folder.listFiles(new KDLegacyAssetFilter());
        if (files != null) {
            for (File file : files) {
                if (!file.delete()) {
                    throw new IOException("Cannot delete " + file);
                }
            }
        }
    }

    private void proceedAndLaunch() {
        // The expansion files replace the assets that older versions unpacked to the data path.
        if (!m_Assets.isEmpty()) {
            // The cleanup runs only when the manifest listed assets; a failed delete is printed
            // and the launch still goes ahead.
            try {
                deleteLegacyAssets(new File(getExternalDataPath()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent intent = new Intent();
    	// The target class comes from meta-data, and the external data path travels with it as an
    	// extra.
    	intent.setClassName(this, getMetaDataString("KD_LAUNCH_EXE"));
    	intent.putExtra("KD_LAUNCH_DATAPATH",getExternalDataPath());
    	
    	for (AssetDescriptor asset:m_Assets) {
    		// Each asset's absolute path under the downloader's save folder is passed under
    		// KD_OBB_PATH.
    		File target=new File(new File(Helpers.getSaveFilePath(this)),asset.file.toString());
    	    intent.putExtra("KD_OBB_PATH",target.getAbsolutePath());
    	}

    	// The start of the next activity and this activity's finish are delayed by KD_LAUNCH_DELAY
    	// milliseconds. overridePendingTransition(0, 0) after finish suppresses the transition
    	// animation.
    	m_Handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Bundle extras=intent.getExtras();
				if (extras!=null&&!extras.isEmpty()) {
					System.out.println("Intent.extras = "+extras);
				}
				
				startActivity(intent);
				finish();
		    	overridePendingTransition(0, 0);
			}
		},getMetaDataInt("KD_LAUNCH_DELAY"));
	}
    
    /**
     * One manifest entry; equality and the hash combine size and path, so the set keeps one copy
     * of a duplicate.
     */
    private static class AssetDescriptor {
    	public long size;
    	public File file;
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + (int) (size ^ (size >>> 32));
			result = prime * result + ((file == null) ? 0 : file.hashCode());
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			AssetDescriptor other = (AssetDescriptor) obj;
			if (size != other.size)
				return false;
			if (file == null) {
				if (other.file != null)
					return false;
			} else if (!file.equals(other.file))
				return false;
			return true;
		}
    	
		@Override
		public String toString() {
			return "AssetDescriptor [file=" + file + ", size=" + size + "]";
		}
    }
    
    /**
     * Each line is trimmed, its size is the text ending one character before the first slash, and
     * its path is everything after that slash. Example: "1048576 /main.1.obb" has the slash at 8,
     * giving size "1048576" and path "main.1.obb". A line without a slash, or with a non-numeric
     * size, throws, and entries added before it stay in the collection.
     */
    static void readAssetDescriptors(Collection<AssetDescriptor> result, Reader reader) throws IOException {
        BufferedReader buffer=new BufferedReader(reader);
        for (;;) {
        	String line=buffer.readLine();
        	if (line==null) {
        		break;
        	} else {
        		line=line.trim();
        		
        		int slash=line.indexOf('/');
        		String path=line.substring(slash+1);
        		AssetDescriptor asset=new AssetDescriptor();
           		asset.size=Long.parseLong(line.substring(0,slash-1));
           		asset.file=new File(path);        		
        		Log.i(LOG_TAG, asset.toString());
        		result.add(asset);
        	}
        }
    }           
}

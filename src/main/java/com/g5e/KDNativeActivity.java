/*
 * Hosts the native library "main" and forwards the activity lifecycle, memory warnings and
 * activity results to it. A KDNativeContext is started before onCreateNative and stopped after
 * destruction, and its null state marks a failed start. The native side receives the package name,
 * plus "-2x" on large enough screens whose board is not in LOWEND_BOARDS. Destruction ends the
 * whole process with System.exit.
 */
package com.g5e;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class KDNativeActivity extends KDActivity {

	
	//
	// Native Methods
	//
    private native void onCreateNative(String[] args);
    private native void onDestroyNative();
    private native void onPauseNative();
    private native void onResumeNative();
    private native void onLowMemNative();
    
    //
    // Our stuff
    //
    private KDNativeContext m_NativeContext;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	try {
    		// Any Throwable here, including a failed library load, clears the context and finishes
    		// the activity. super.onCreate still runs afterwards, because Activity requires it.
    		System.loadLibrary("main");
    		
            m_NativeContext = new KDNativeContext(this);
            m_NativeContext.start();
                        
            List<String> args=new ArrayList<String>();
            
            args.add(getPackageName());
            
            DisplayMetrics dm=KDUtils.getDisplayMetrics(this);
            // "-2x" needs at least 720x480 pixels and a board name missing from LOWEND_BOARDS.
            // Build.DEVICE replaces a board reported as "unknown".
            if ((dm.widthPixels>=720)&&
            	(dm.heightPixels>=480)&&
            	(Arrays.binarySearch(LOWEND_BOARDS,Build.BOARD.equals("unknown")?Build.DEVICE:Build.BOARD)<0)) {
            	args.add("-2x");
            }
                                    		
    	    onCreateNative(args.toArray(new String[args.size()]));
    	} catch (Throwable t) {
    	    m_NativeContext=null;
    	    t.printStackTrace();
    	    finish();
    	}
    	super.onCreate(savedInstanceState);
    }
    
    @Override
    protected void onDestroy() {
    	// A null context means creation failed, so native teardown and the context stop are
    	// skipped.
    	if (m_NativeContext!=null) {
    		onDestroyNative();
    	}
    	super.onDestroy();
    	if (m_NativeContext!=null) {
    		m_NativeContext.stop();
    	}
    	// Terminates the process after teardown.
    	System.exit(0);
    }

    @Override
    protected void onResume() {
    	onResumeNative();
    	super.onResume();
    }

    @Override
    protected void onPause() {
        onPauseNative();      
        super.onPause();
        if (isFinishing()) {
        	// A finishing activity has onDestroy posted right after the pause, so native teardown
        	// and the process exit follow without waiting for the system's destroy callback.
        	m_Handler.post(new Runnable() {
				@Override
				public void run() {
					onDestroy();
				}
			});
        }
    }
    
    /**
     * The empty body ignores the back key, so back never finishes this activity.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onLowMemory() {
        onLowMemNative();      
        super.onLowMemory();
    }
    
    @Override
    public void onTrimMemory(int level) {
        // Every trim level is forwarded to the same native low-memory handler.
        onLowMemNative();      
        super.onTrimMemory(level);
    }
    
    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data) {
        // Results go only to the native context and are dropped when it is null; super is not
        // called.
        if (m_NativeContext!=null) {
        	m_NativeContext.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    /**
     * Arrays.binarySearch needs this array sorted by String's case-sensitive natural order; the
     * search is exact-match and case-sensitive.
     */
    private static final String LOWEND_BOARDS[]={
    	"7x27",	
    	"8x50",	
    	"A10",	
    	"A101IT",	
    	"A50",	
    	"A853",	
    	"BOARDIO",	
    	"E10i",	
    	"E15i",	
    	"EVE",	
    	"GT-I5500",	
    	"GT-I5500B",	
    	"GT-I5503",	
    	"GT-I5503T",	
    	"GT-I5508",	
    	"GT-I5700",	
    	"GT-I5800",	
    	"GT-I5801",	
    	"GT-I7680",	
    	"GT-I9088",	
    	"Jive",	
    	"LUSHAN",	
    	"MID",	
    	"MSM",	
    	"MULBERRY",	
    	"N600",	
    	"N80",	
    	"OMAP",	
    	"OMAP_SS",	
    	"OMS_TTD",	
    	"P722G",	
    	"P726CU",	
    	"P729B",	
    	"Picasso",	
    	"QSD8650A_ST1X",	
    	"S7",	
    	"SCH-R880",	
    	"SHI03",	
    	"SO-01B",	
    	"SPH-D700",	
    	"SPH-M910",	
    	"SPH-M920",	
    	"SonyEricssonE10a",	
    	"SonyEricssonE10i",	
    	"SonyEricssonE15i",	
    	"SonyEricssonSO-01B",	
    	"SonyEricssonX10a",	
    	"SonyEricssonX10i",	
    	"SonyEricssonX10iv",	
    	"U20a",	
    	"U20i",	
    	"U810",	
    	"U8220",	
    	"WT18i",	
    	"X10a",	
    	"X10i",	
    	"X8",	
    	"a1",	
    	"a10",	
    	"a50",	
    	"alessi",	
    	"aloha",	
    	"blade",	
    	"bravo",	
    	"calgary",	
    	"choles",	
    	"deb",	
    	"delta",	
    	"dream",	
    	"es209ra",	
    	"espresso",	
    	"eve",	
    	"g7a",	
    	"hero",	
    	"heroc",	
    	"imx51_BBG",	
    	"imx51_bbg",	
    	"inc",	
    	"joecdma",	
    	"k4",	
    	"latte",	
    	"legend",	
    	"lepad_001b",	
    	"lepad_001n",	
    	"lephone_001w",	
    	"lephone_002e",	
    	"lephone_002w",	
    	"liberty",	
    	"liquid_a1",	
    	"mahimahi",	
    	"marvel",	
    	"mooncake",	
    	"morr",	
    	"morrison",	
    	"motus",	
    	"msm",	
    	"msm7201a_surf",	
    	"msm7627_ffa",	
    	"passion",	
    	"pecan",	
    	"qilin",	
    	"qsd8250_surf",	
    	"qsd8650a_st1x",	
    	"qsd8k_s7",	
    	"raise",	
    	"reepad",	
    	"s7",	
    	"salsa",	
    	"sapphire",	
    	"sholes",	
    	"sholest",	
    	"shooter",	
    	"smdk6410",	
    	"streak",	
    	"supersonic",	
    	"swift",	
    	"tcc8900",	
    	"tcc8900_evm",	
    	"tg03",	
    	"thunderc",	
    	"thunderg",	
    	"titanium",	
    	"trout",	
    	"ttu_skt",	
    	"umts_sholes",	
    	"v9",	
    	"venue",	
    	"woody",	
    	"zii_lushan",	    		
    };
}

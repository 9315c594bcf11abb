/*
 * Applies the settings saved by the configuration screen. A background thread compares the
 * Conf-prefixed preference keys with the applied ones. If location and size are unchanged but the
 * active flag differs, it runs swapon or swapoff through su. If location or size changed, it turns
 * off and deletes the old file, copies every Conf value over, and starts SwapperActivity to build
 * the new file when swap is active. Status text and activity changes are posted through the
 * handler to the main thread.
 */
package org.solvelio.swapper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

public class SwapperSaver extends Activity {
    
	final static public String MYPREFS = "SwapperSharedProps";
	
	/**
	 * Holds the applied path read before the preferences are overwritten, so the old file is the
	 * one switched off and removed.
	 */
	private String swapF = "";
	
	static final String TAG="SwapperSaver";
	
	private Handler handler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
		setContentView(R.layout.dialogswapperactivity);
	        setTitle(R.string.app_name);
	        Thread t = new Thread(null, onBackgroundWorker, "BackGround2");
	        t.start();
   }

    private Runnable doToastDisablingSwap = new Runnable() {
    	   public void run() {
    		   ((TextView)findViewById(R.id.TextView01)).setText(R.string.Disabling_Swap);
    	   }
      };
    private Runnable doToastEnablingSwap = new Runnable() {
   	   public void run() {
   		   ((TextView)findViewById(R.id.TextView01)).setText(R.string.Enabling_Swap);
   	   }
     };
    /**
     * Closes this screen, shows an error toast and reopens the configuration screen so the user
     * can enter the settings again.
     */
    private Runnable doErrorConfiguration = new Runnable() {
  	   public void run() {
  		   	finish();
  		    Toast tErr = Toast.makeText(getApplicationContext(), R.string.Configuration_Error, 20);
	    	tErr.show();
	    	Intent in = new Intent(getApplicationContext(), SwapperConfigurationActivity.class);
	    	startActivity(in);
  	   }
   };
   /**
    * Hands off to SwapperActivity, which creates the file when missing and runs swapon from the
    * applied preferences, so those must be committed before this is posted.
    */
   private Runnable doStartActivity = new Runnable() {
	   public void run() {
		   Intent intento = new Intent(getApplicationContext(), SwapperActivity.class);
       	   startActivityForResult(intento,1);
       	   finish();
	   }
   };
   private Runnable onBackgroundWorker = new Runnable() {
       public void run() {
    	 SharedPreferences sp = getSharedPreferences(MYPREFS, Context.MODE_PRIVATE);
       	 SharedPreferences.Editor editor = sp.edit();
       	 swapF = sp.getString("SwapFile", "");
       	 // Location (compared ignoring case) and size unchanged means the existing file can be
       	 // kept and only switched on or off.
       	 if ( sp.getString("SwapFile", "").equalsIgnoreCase(sp.getString("ConfSwapFile", ""))
       		  && sp.getLong("SwapSize", 0) == sp.getLong("ConfSwapSize", 0)) {
       		
       		 if (sp.getBoolean("ActiveSwap", false) != sp.getBoolean("ConfActiveSwap", false)) {
       			// The flag is committed before the shell runs because SwapperActivity, which may
       			// be started below, reads ActiveSwap and finishes at once while it is false.
       			editor.putBoolean("ActiveSwap", sp.getBoolean("ConfActiveSwap", false));
       			editor.commit();
	   		     Process process = null;
	   		     try {
	   		        String l;
			        process = Runtime.getRuntime().exec("su");
			        DataOutputStream os = new DataOutputStream(process.getOutputStream());
			        if (sp.getBoolean("ActiveSwap", false)) {
			        	handler.post(doToastEnablingSwap);
				        // A file saved while swap was off was never made: SwapperActivity makes it and
				        // turns it on.
				        if (new File(swapF+"/swap.swp").exists())
				        	os.writeBytes("swapon "+swapF+"/swap.swp\n");
				        else
				        	handler.post(doStartActivity);
				        
				        l = "Abilitazione file swap avvenuta con successo";
			        } else {
			        	handler.post(doToastDisablingSwap);
			        	os.writeBytes("swapoff "+swapF+"/swap.swp\n");
			        	l = "Disabilitazione file swap avvenuta con successo";
			        }
		        	os.writeBytes("exit\n");
			        os.flush();
		        	try {
		         		process.waitFor();
		         		// Exit value 0 logs the success message; any other value logs the code.
		         		Log.d(TAG, process.exitValue() == 0 ? l : "Errore "+process.exitValue()+" dalla shell di root");
		        	} catch (InterruptedException e) {
		        		Log.d(TAG,e.getMessage());
		        	}
		            os.close();
		        	process.destroy();
		       } catch (IOException e) {
		         	if (process != null) process.destroy();
		         	Log.d(TAG,e.getMessage());
		   	   }
		       handler.post(new Runnable(){
	  				public void run() {
	  					finish();
	  				}
	  			});
       		 }
			// Posted whether or not the flag changed, so an unchanged configuration simply closes.
			handler.post(new Runnable(){
				public void run() {
					finish();
				}
			});
       	 } else {
       		 // elimino l'attuale file di swap se esiste e poi aggiorno tutte le variabili
	         Process process = null;
	         try {
		        	 handler.post(doToastDisablingSwap);
			         process = Runtime.getRuntime().exec("su");
			         DataOutputStream os = new DataOutputStream(process.getOutputStream());
			         
			         os.writeBytes("mount -o remount,rw /dev/block/mtdblock3 /system\n");
			         // swapoff comes before rm so the file is out of use when deleted.
			         os.writeBytes("swapoff "+swapF+"/swap.swp\n");
			         os.writeBytes("rm "+swapF+"/swap.swp\n");
			         os.writeBytes("mount -o remount,ro /dev/block/mtdblock3 /system\n");
			         os.writeBytes("exit\n");
			         os.flush();
			         try {
			            process.waitFor();
			            Log.d(TAG,"eliminazione vecchio file eseguita con successo");			         
			         } catch (InterruptedException e) {
			            Log.d(TAG, e.getMessage());
			         }
			         os.close();
			         process.destroy();
	   		 } catch (IOException e) {
	   			      if (process != null) process.destroy();
	   			      Log.d(TAG, e.getMessage());
	   		 }
	         // aggiorno le prefs
	         editor.putBoolean("ActiveSwap", sp.getBoolean("ConfActiveSwap", false));
	         editor.putInt("SpinnerPosition", sp.getInt("ConfSpinnerPosition", 0));
	         editor.putLong("SwapSize", sp.getLong("ConfSwapSize", 0));
	         editor.putString("SwapFile", sp.getString("ConfSwapFile", ""));
	         editor.commit();
	         // faccio ripartire l'applicazione per creare il file
	         if (sp.getLong("SwapSize", 0)>0) {
	        	 if (sp.getBoolean("ActiveSwap", false)) {
	        		 handler.post(doStartActivity);
	        	 }
	        	 handler.post(new Runnable(){
	   				public void run() {
	   					finish();
	   				}
	   			 });
	        } else {
		    	handler.post(doErrorConfiguration);
		    }	
	              
       	 }
       }
	};
}

/*
 * Turns on a swap file at the location and size stored in the shared preferences, creating and
 * formatting it first through a root shell when it is missing. onCreate reads the ActiveSwap flag
 * and either finishes at once or starts a background thread running doBackgroundWorker. That
 * worker shells out to su and posts status-text updates back through the handler, so the dialog's
 * text view is changed on the main thread. The activity finishes itself once the work ends or
 * fails.
 */
package org.solvelio.swapper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

public class SwapperActivity extends Activity {
	
	final static public String MYPREFS = "SwapperSharedProps";
	
	public static String TAG="SwapperActivity";
	
	/**
	 * Created while the activity is built on the main thread, so runnables posted from the worker
	 * thread run there and may touch views.
	 */
	private Handler handler = new Handler();

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
        setContentView(R.layout.dialogswapperactivity);
        setTitle(R.string.Swap_Activator);
        SharedPreferences sp = this.getSharedPreferences(MYPREFS, Context.MODE_PRIVATE);
        // With swap switched off there is nothing to do, so the dialog closes without starting the
        // worker.
        if (sp.getBoolean("ActiveSwap", false)) {
	        Thread t = new Thread(null, doBackgroundWorker, "Background");
	        t.start();
        } else {
        	finish();
        }
    }
	
    private Runnable doToastCreateSwap = new Runnable() {
  	   public void run() {
  		   ((TextView)findViewById(R.id.TextView01)).setText(R.string.Creating_Swap);
  	   }
    };
    private Runnable doToastEnablingSwap = new Runnable() {
   	   public void run() {
   		   ((TextView)findViewById(R.id.TextView01)).setText(R.string.Enabling_Swap);
   	   }
    };
	  
	private Runnable doBackgroundWorker = new Runnable() {
		public void run() {
			boolean ErroreSwapFile = false;
		 	SharedPreferences sp = getSharedPreferences(MYPREFS, Context.MODE_PRIVATE);
		 	long swapDimension = sp.getLong("SwapSize", 0);
		 	String swapFile = sp.getString("SwapFile", "");
		 	// An empty path or a size of 0 means no configuration has been applied, and the worker
		 	// then only finishes.
		 	if (swapFile.length()>0 && swapDimension > 0) {
		 		// The stored size is in MB (as the settings screen saves it); times 1024 it is the
		 		// count of 1 KB blocks that dd writes: 200 stored gives count=204800, about 200 MB.
		 		swapDimension = swapDimension*1024; // questo è in Kb
		 		File f = new File(swapFile+"/swap.swp");
		 		// An existing file is reused as it is, without checking its size; SwapperSaver
		 		// removes the old file whenever location or size changes, so a new size arrives
		 		// here with no file present.
		 		if (!f.exists()) {
		 			// non costringo l'applicazione ad avvisare se manca il file...
		 			Process process = null;
		 			try {
				        handler.post(doToastCreateSwap);
				 		process = Runtime.getRuntime().exec("su");
				        DataOutputStream os = new DataOutputStream(process.getOutputStream());
				        // Commands go to the root shell's standard input one per line and run in
				        // order; the final exit ends the shell so waitFor can return.
				        os.writeBytes("mount -o remount,rw /dev/block/mtdblock3 /system\n"); // aggiungere controllo (exitValue = 255 errore sconosciuto) altri errori tipo per esempio 1 non disponibile)
				   		os.writeBytes("dd if=/dev/zero of="+swapFile+"/swap.swp bs=1024 count="+String.valueOf(swapDimension)+"\n");
				   		os.writeBytes("mkswap "+swapFile+"/swap.swp\n");
				   		os.writeBytes("mount -o remount,ro /dev/block/mtdblock3 /system\n");
			        	os.writeBytes("exit\n");
				   		os.flush();
			        	try {
			         		process.waitFor();
			         		Log.d(TAG,"creazione file swap avvenuta con successo");
			        	} catch (InterruptedException e) {
			        		Log.d(TAG,e.getMessage());
			        		// An interrupted wait may leave a partly written file, which is
			        		// deleted so the next run starts the creation again.
			        		if (f.exists()) f.delete(); 
			        		ErroreSwapFile = true; // exit
			        	}
			            os.close();
			        	process.destroy();
		 			} catch (IOException e) {
		 				if (process != null) process.destroy();
		 				ErroreSwapFile = true;
		 			}
		 		}
		 		// Stopping here keeps swapon from running on a file that was never made.
		 		if (ErroreSwapFile) {
		 			Log.d(TAG,"Errore nella creazione del file di Swap... Impossibile continuare");
		 			finish();
		 			return;
		 		}
		 		Process process = null;
		 		try {
	   		         handler.post(doToastEnablingSwap);
	   		         process = Runtime.getRuntime().exec("/system/bin/su");
	   		         DataOutputStream os = new DataOutputStream(process.getOutputStream());
	   		         os.writeBytes("swapon "+swapFile+"/swap.swp\n");
	   		         os.writeBytes("exit\n");
	   		         os.flush();
	   		         try {
	   		            process.waitFor();
	   		            // Exit value 255 is taken as failure to get root; any other value is
	   		            // logged as started.
	   		            if (process.exitValue()!=255){
	   		            	Log.d(TAG,"Avviata la Swap!"); // aggiungere esito processo per capire se ho avviato correttamente la swap
	   		            } else {
		                    Log.d(TAG,"Non sono riuscito ad ottenere i privilegi di root o qualcosa è andato storto");
			            }
	   		         } catch (InterruptedException e) {
	   		            Log.d(TAG, e.getMessage());
	   		         }
	   		         os.close();
	   		         process.destroy();
	   		    } catch (IOException e) {
	   		         if (process != null) process.destroy();
	   		         Log.d(TAG, e.getMessage());
	   		    }
		 	}
		 	finish();
		}
   	};
}

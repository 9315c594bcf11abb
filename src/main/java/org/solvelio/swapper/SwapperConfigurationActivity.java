/*
 * Shows the settings screen where the user picks a partition, a swap size in MB and whether swap
 * is active. onCreate fills the spinner with partitions that exist on the device and restores the
 * applied values from the shared preferences. The save button checks that the size fits in the
 * partition's free space and writes the choices under Conf-prefixed keys, which SwapperSaver later
 * compares with the applied keys and copies over. The applied keys are never written here.
 */
package org.solvelio.swapper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SwapperConfigurationActivity extends Activity {
	
	final static public String MYPREFS = "SwapperSharedProps";
	static final String TAG="SwapperConfiguration";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        final Spinner s = (Spinner) findViewById(R.id.SwapPosition);
       
        CheckBox cb = (CheckBox) findViewById(R.id.ActiveSwap);
        // The size and partition fields are enabled only while the box is checked.
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {            
        	@Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                findViewById(R.id.SwapDimension).setEnabled(isChecked);
                findViewById(R.id.SwapPosition).setEnabled(isChecked);
            }
        });
        
        
        SharedPreferences sp = this.getSharedPreferences(MYPREFS, Context.MODE_PRIVATE);
	    SharedPreferences.Editor esp = sp.edit();
	    // pulisco le variabili di configurazione che uso in seguito
	    esp.remove("SwapDimension");
	    esp.remove("ConfSwapDimension");
	    esp.commit();
        
        List<myTextView> lista = new ArrayList<myTextView>();
        
	        // Each option is a myTextView whose text is the label shown in the spinner and whose
	        // tag is the mount path for the swap file; the ext partition is offered only when its
	        // block device exists and one of two mount points is present.
	        File f = new File("/dev/block/mmcblk0p2");
	        if (f.exists()) {
	        	myTextView tv1 = new myTextView(this);
	        	tv1.setText(R.string.SD_EXT_Partition);
	        	if ((new File("/system/sd")).exists()){
	        		tv1.setTag("/system/sd");
	        		lista.add(tv1);
	        	} else if ((new File("/sd-ext")).exists()) {
	        		tv1.setTag("/sd-ext");
	        		lista.add(tv1);
	        	}
	        }
	        f = new File("/dev/block/mmcblk0p1");
        	if (f.exists()) {
        		myTextView tv2 = new myTextView(this);
        		tv2.setText(R.string.SD_FAT_Partition);
        		tv2.setTag("/sdcard");
        		lista.add(tv2);
        	}
        
        ArrayAdapter<myTextView> adapter = new ArrayAdapter<myTextView>(this, android.R.layout.simple_spinner_item, lista);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        s.setAdapter(adapter);
        // The stored position is kept only when it is inside the list: a stored 1 with only the
        // FAT partition found (count 1) selects 0.
        if (s.getCount()>0) {
        	if (s.getCount()> sp.getInt("SpinnerPosition", 0))
        		s.setSelection(sp.getInt("SpinnerPosition", 0));
        	else
        		s.setSelection(0);
        }
        
        EditText et = (EditText) findViewById(R.id.SwapDimension);
        // SwapSize is in MB; 200 is shown when nothing has been applied yet.
        et.setText(String.valueOf(sp.getLong("SwapSize", 200)));
        
        cb.setChecked(sp.getBoolean("ActiveSwap", false));
	

        
        Button saveButton = (Button) findViewById(R.id.SaveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	Toast t = Toast.makeText(getApplicationContext(), "", 150); // uso un messaggio vuoto
            	boolean ok = false;
            	SharedPreferences sp = getSharedPreferences(MYPREFS, Context.MODE_PRIVATE);
            	SharedPreferences.Editor editor = sp.edit();
            	final Spinner s = (Spinner) findViewById(R.id.SwapPosition);
            	// With no partition found there is nowhere to put the file, so nothing is saved.
            	if (s.getSelectedItem() == null) return;
            	
            	editor.putBoolean("ConfActiveSwap", ((CheckBox) findViewById(R.id.ActiveSwap)).isChecked());
            	// The position is saved so the same entry can be reselected on the next visit once
            	// SwapperSaver copies it to SpinnerPosition.
            	editor.putInt("ConfSpinnerPosition", s.getSelectedItemPosition());
            	
            	EditText et = (EditText)findViewById(R.id.SwapDimension);
            	try {
	            	long swapDim = Long.parseLong(et.getText().toString());
	            	// controllo la dimensione disponibile in base al file di swap...
	            	StatFs stat = new StatFs((String)((myTextView)s.getSelectedItem()).getTag());
	            	long bsize = stat.getBlockSize();
	            	// Free space and the requested size are both compared in KB: 60000 free blocks
	            	// of 4096 bytes give 240000 KB, and a 200 MB request is 204800 KB, so it fits.
	            	long freeSpace = stat.getAvailableBlocks()*bsize/1024; //comunque in KB
	            	if (swapDim*1024 <= freeSpace) {
	            		ok = true;
	            		editor.putLong("ConfSwapSize", swapDim);
	            		Log.d(TAG,"Convertita la SwapDimension");
	            		
	            	} else {
	            		Log.d(TAG,"Spazio non sufficiente per la swap: "+swapDim+" richiesti, "+String.valueOf(stat.getAvailableBlocks()*bsize/1024) + " disponibili");
	            		// ok stays false here, so these edits are never committed and the screen
	            		// stays open for another try.
	            		et.setText("0");
	            		swapDim = 0;
	            		editor.putLong("ConfSwapSize", swapDim);
	            		// The toast shows free space in MB: 240000 KB divided by 1024 gives 234
	            		// after integer division.
	            		t.setText(getText(R.string.Not_Enough_Space)+" "+String.valueOf(stat.getAvailableBlocks()*bsize/1024/1024) + " Mb");
	            		t.setDuration(Toast.LENGTH_LONG);
	            		t.show();
	            	}
            	} catch (NumberFormatException e) {
            		Log.d(TAG,"Errore nella conversione di SwapDimension");
            		// A value that is not a number is handled the same way: the field resets to 0
            		// and, with ok false, nothing is committed.
            		editor.putLong("ConfSwapSize", 0);
            		et.setText("0");
            	} 
            	if (ok) {
	            	editor.putString("ConfSwapFile", ((myTextView)s.getSelectedItem()).getTag().toString()); // nello spinner metteremo il path dei file di swap
	            	// Only a valid size reaches this commit; SwapperSaver reads the Conf keys, so
	            	// they must be committed before it starts.
	            	editor.commit();
	            	
	            	// chiamiamo per prima l'applicazione che si occuperà della modifica dei valori salvati
	            	Intent in = new Intent(getApplicationContext(), SwapperSaver.class);
	            	startActivity(in);
	            	
	            	finish();
            	}
              }      
            });
        
    	}
}

/*
 * Settings screen that shows three boolean flags from the "mydata" preferences (screenP, saveRead,
 * saveRecent) as a radio group and two checkboxes, and writes each change back at once. Three
 * buttons each open a confirmation dialog; confirming it deletes every row of one table in a
 * SQLite file under a resource-defined root folder. onCreate loads the preferences before building
 * views, because CreateViewBasic reads them, and Config attaches listeners to the views
 * CreateViewBasic finds. The activity also passes its resume and pause events to an ad object.
 */
package nordevo.doctruyen.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import nordevo.doctruyen.R;

import java.io.File;

public class SettingActivity extends ActionBarActivity {
	private RadioGroup rg;
	private RadioButton rbL, rbP;
	private  CheckBox cbRead,cbRecent;
	private SharedPreferences pref;
	private  SharedPreferences.Editor editor;
	private Button btLike,btRead,btRecent;
	/**
	 * Built during field initialisation, so it holds the activity before onCreate has run.
	 */
	private StartAppAd startAppAd = new StartAppAd(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		pref  = getSharedPreferences("mydata", Activity.MODE_PRIVATE);
		editor = pref.edit();
		 // The developer and app IDs come from preferences when those keys are stored, and fall
		 // back to string resources otherwise.
		 StartAppSDK.init(this, pref.getString("devID", getResources().getString(R.string.devId)), pref.getString("appID", getResources().getString(R.string.appId)), true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);	
		getSupportActionBar().setTitle(R.string.setting);	
		CreateViewBasic();	
		 Config();
	}
	
	private void CreateViewBasic() {
		setContentView(R.layout.activity_setting);
		rg = (RadioGroup) findViewById(R.id.rg);
		rbL = (RadioButton) findViewById(R.id.rdL);
		rbP= (RadioButton) findViewById(R.id.rdP);
		cbRead = (CheckBox) findViewById(R.id.cbRead);
		cbRecent = (CheckBox) findViewById(R.id.cbRecent);
		btLike = (Button) findViewById(R.id.btLike);
		btRead = (Button) findViewById(R.id.btRead);
		btRecent  = (Button) findViewById(R.id.btRecent);
		// Missing keys default to true, so with nothing saved rdP and both checkboxes start
		// checked. These calls run before Config adds listeners, so they do not write anything
		// back.
		if (pref.getBoolean("screenP", true)) {
			rbP.setChecked(true);
		} else {
			rbL.setChecked(true);
		}
		if (pref.getBoolean("saveRead", true)) {
			cbRead.setChecked(true);
		} else {
			cbRead.setChecked(false);
		}
		if (pref.getBoolean("saveRecent", true)) {
			cbRecent.setChecked(true);
		} else {
			cbRecent.setChecked(false);
		}

	
	}
	private void Config() {
		btLike.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {				
				// Each button passes its own database file, table and display title; likes use
				// data.db, while read and recent share data2.db.
				new DialogRemove(SettingActivity.this,"data.db","table_like", getResources().getString(R.string.getlike));
				
			}
		});
		btRead.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {				
				new DialogRemove(SettingActivity.this,"data2.db","table_read", getResources().getString(R.string.read));
				
			}
		});
		btRecent.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {				
				new DialogRemove(SettingActivity.this,"data2.db","table_recent", getResources().getString(R.string.recent));
				
			}
		});
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Reads the checked id from the group rather than checkedId; any selection other
				// than rdP stores false.
				if (group.getCheckedRadioButtonId() == R.id.rdP) {
					editor.putBoolean("screenP", true);
				} else {
					editor.putBoolean("screenP", false);
				}
				// commit writes synchronously on every toggle, so the value is stored before the
				// next screen reads it.
				editor.commit();
			}
		});
		
		cbRead.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){		
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(buttonView.isChecked()){
					editor.putBoolean("saveRead", true);	
				}
				else{
					editor.putBoolean("saveRead", false);	
				}
				editor.commit();
			}
		});
		cbRecent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){		
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(buttonView.isChecked()){
					editor.putBoolean("saveRecent", true);	
				}
				else{
					editor.putBoolean("saveRecent", false);	
				}
				editor.commit();
			}
		});
	}
	/**
	 * The dialog shows itself from its constructor, so callers only construct it and keep no
	 * reference. It cannot be cancelled, so only the two buttons close it.
	 */
	private class DialogRemove extends Dialog{
		public DialogRemove(Context context,final String dbdata,final String table,final String title) {
			super(context);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.dialog_remove);
			setCancelable(false);
			getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			show();
			Button btRemove = (Button) findViewById(R.id.btRemove);
			btRemove.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					removeData(dbdata,table,title);
					dismiss();
				}
			});
			Button btCan = (Button) findViewById(R.id.btCancel);
			btCan.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			TextView tvRemove = (TextView) findViewById(R.id.tvRemoveData);
			// Message is the ready_remove text, a colon, then the title, with no space in between.
			tvRemove.setText(getResources().getString(R.string.ready_remove)+":"+title);
		}
	}
	/**
	 * The file path is the root string joined directly to the file name, so a root of "/a/" gives
	 * "/a/data2.db". mkdirs creates the folder when it is missing.
	 */
	private  void removeData(String dbdata,String table,String title){
		SQLiteDatabase db;
		String path = getResources().getString(
				R.string.pathRoot);
		File myFoder = new File(path);
		myFoder.mkdirs();
		try {
			// OPEN_READWRITE without the create flag makes a missing file throw. The catch below
			// then skips the delete and the toast.
			db = SQLiteDatabase.openDatabase(path+dbdata, null, SQLiteDatabase.OPEN_READWRITE);
			// A null where clause removes all rows but keeps the table.
			db.delete(table, null, null);
			db.close();
			Toast.makeText(SettingActivity.this, getResources().getString(R.string.deleted)+ " "+title, Toast.LENGTH_SHORT).show();
		} catch (Exception e) {

		}
	
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			// The up arrow takes the same path as the back key, so it gets the same exit
			// animation.
			onBackPressed();
			break;

		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}
	@Override
	public void onBackPressed(){
		super.onBackPressed();
		// Called after finishing so the custom slide replaces the default close animation.
		overridePendingTransition(R.anim.right_out, R.anim.left_in);
		
	}
		@Override
		public void onResume() {
		    super.onResume();
		    // The ad object is kept in step with the activity lifecycle.
		    startAppAd.onResume();
		}

		@Override
		public void onPause() {
		    super.onPause();
		    startAppAd.onPause();
		}
}

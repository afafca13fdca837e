/*
 * Makes sure the app's root folder, whose path comes from the pathRoot string resource, exists on
 * disk.
 */
package nordevo.doctruyen.progress;

import android.content.Context;

import nordevo.doctruyen.R;

import java.io.File;

public class MyDatabase {

	private Context context;
	
	public MyDatabase(Context context){
		this.context = context;
	}
	
	public void checkDatabase(){
		String path = context.getResources().getString(R.string.pathRoot);

		File myFoder = new File(path);
		myFoder.mkdirs();		
	}
}

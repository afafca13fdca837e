/*
 * Creating an instance makes sure the root folder named by the pathRoot string resource exists; no
 * state is kept.
 */
package nordevo.doctruyen.progress;

import android.content.Context;

import nordevo.doctruyen.R;

import java.io.File;

public class UpdateRead {

	public UpdateRead(Context context){
		String path = context.getResources().getString(R.string.pathRoot);
		
		File myFoder = new File(path);
		myFoder.mkdirs();
	}
}

/*
 * Gets an image for the game by opening a content picker (TYPE extra 0 or absent) or by asking the
 * camera to write a photo into a new file. It then stores the outcome in shared preferences under
 * PuzzleStarThread's keys and finishes. onCreate starts one request, and onActivityResult stores
 * the image URI with STATE_GAME_MENU, or an empty URI with STATE_MAIN_MENU on cancel. The camera
 * target lives in imageUri and survives recreation through onSaveInstanceState, because the camera
 * branch reads the URI from that field rather than from the returned data.
 */
package com.fenrotor.puzzlestar;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import com.fenrotor.puzzlestar.PuzzleStarView.PuzzleStarThread;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class GalleryActivity extends Activity {
    /**
     * Request codes let onActivityResult tell a picker result from a camera result.
     */
    private static final int RQST_CODE = 1;
    private static final int RQST_CAM_CODE = 2;
    Uri imageUri;
    Intent intent;

	
	// onCreate - Called when the activity is first created.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		intent = getIntent();
		
		// Rebuilt while the picker or the camera is open: that request is still pending, and the
		// camera writes to the file chosen before.
		if (savedInstanceState != null) {
			imageUri = savedInstanceState.getParcelable("imageUri");
			return;
		}

		// An absent TYPE extra also defaults to 0, so the picker is the default path.
		if (intent.getIntExtra("TYPE", 0) == 0) {
			
	        Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
	        photoPickerIntent.setType("image/*");
	        startActivityForResult(photoPickerIntent, RQST_CODE);           
			
		} else {
        	try {
        	      
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.TITLE, "PuzzleStar");
                values.put(MediaStore.Images.Media.DESCRIPTION,"PuzzleStar Picture from your Camera");
                // Kept in the field because the camera result branch reads the file location from
                // here; a failure creating the file lands in the catch below.
                imageUri = getOutputMediaFileUri();
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                startActivityForResult(intent, RQST_CAM_CODE);	
        	}
        	catch(Exception e)
        	{
        		// Any failure, including a missing storage folder, shows a toast and closes
        		// without setting a result.
        		Toast.makeText(getBaseContext(), "Unable to start the camera!", Toast.LENGTH_SHORT ).show();		
        		finish();
        	}
		}
		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("imageUri", imageUri);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		super.onActivityResult(requestCode, resultCode, data); 
	
		// Settings are written here and committed before finish, so another component reading the
		// same preference file sees them once this activity returns.
		SharedPreferences settings = getApplicationContext().getSharedPreferences("edba.PuzzleStar", 0);
        SharedPreferences.Editor editor = settings.edit();
        
        // A cancel from either request clears the URI and routes back to the main menu.
        if (resultCode == RESULT_CANCELED) { 
        	editor.putString(PuzzleStarThread.KEY_URI, "");
        	editor.putInt(PuzzleStarThread.KEY_NEXT_STATE, PuzzleStarThread.STATE_MAIN_MENU);	
        }
        else
        	if ((resultCode == RESULT_OK) && (requestCode == RQST_CODE)) { 
            	// For the picker, the chosen image URI comes from the returned data.
            	imageUri = data.getData();	
            	editor.putString(PuzzleStarThread.KEY_URI, imageUri.toString());
            	editor.putInt(PuzzleStarThread.KEY_NEXT_STATE, PuzzleStarThread.STATE_GAME_MENU);
        	} else
        		if ((resultCode == RESULT_OK) && (requestCode == RQST_CAM_CODE)) { 
        	    	// For the camera, the URI is the file passed earlier as EXTRA_OUTPUT, restored
        	    	// in onCreate if the activity was rebuilt.
        	    	editor.putString(PuzzleStarThread.KEY_URI, imageUri.toString());
        	    	editor.putInt(PuzzleStarThread.KEY_NEXT_STATE, PuzzleStarThread.STATE_GAME_MENU);
        		}


        editor.commit();
        // The original launch intent is returned along with the result code; any other request
        // code with RESULT_OK writes nothing but still finishes.
        setResult(resultCode, intent);    
        finish();
	}

	private Uri getOutputMediaFileUri() throws Exception {
        
	    // Only warns; execution continues and file creation below may then throw.
	    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
	        Toast.makeText(this, "SD card not mounted", Toast.LENGTH_LONG).show();
	    }
	    
	    File folder = new File(Environment.getExternalStorageDirectory(), "PuzzleStar");
	    if (!folder.isDirectory())
	        folder.mkdirs();
	    Date myDate = new Date();
	    SimpleDateFormat dateFormat = new SimpleDateFormat(
	                "yyyy-MM-dd_HH-mm-ss", Locale.getDefault());

	    // createTempFile inserts extra characters between the timestamped prefix and the suffix,
	    // so two photos taken in the same second still get distinct names.
	    File photoFile = File.createTempFile("PuzzleStar" + "_" +
	                           dateFormat.format(myDate), ".jpg", folder);
	    return Uri.fromFile(photoFile);
	}

}

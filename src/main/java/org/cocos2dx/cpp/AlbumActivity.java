/*
 * Opens the system image picker once, copies the chosen content into one private file, and
 * finishes with the caller's "type" sent back. A cancel, missing data or a copy error yields
 * RESULT_CANCELED with only "type" set.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lets the player pick an image from the album and returns a copy of it in the app's files
 * folder as "imageUrl", with the "type" it was started with.
 */
public class AlbumActivity extends Activity {
	private static final int PICK_IMAGE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starts the picker only on a fresh create; after recreation the earlier request is still
		// pending, so starting it again would open a second picker.
		if (savedInstanceState == null) {
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intent, PICK_IMAGE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Intent result = new Intent();
		// Falls back to 0 when the starter gave no type.
		result.putExtra("type", getIntent().getIntExtra("type", 0));
		int code = RESULT_CANCELED;
		if (resultCode == RESULT_OK && data != null && data.getData() != null) {
			// The name is fixed, so each pick overwrites the previous copy.
			File file = new File(getFilesDir(), "album_image");
			try (InputStream in = getContentResolver().openInputStream(data.getData());
					OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				int count;
				// With a non-empty buffer, read returns at least one byte or -1 at end of stream,
				// so the loop ends only when the whole image has been copied.
				while ((count = in.read(buffer)) > 0) {
					out.write(buffer, 0, count);
				}
				result.putExtra("imageUrl", file.getAbsolutePath());
				code = RESULT_OK;
			} catch (IOException e) {
				Log.e("AlbumActivity", "copy failed", e);
			}
		}
		setResult(code, result);
		finish();
	}
}

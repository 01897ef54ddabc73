/*
 * Lets the user take a photo or pick one from the gallery. It returns a local file path in the
 * "photo_path" extra with RESULT_OK, or RESULT_CANCELED with no data on cancel or failure. Camera
 * shots are written straight into a new file from newPhotoFile, and its path is kept in picPath
 * while the camera runs. Gallery picks are copied from their content Uri into a new file. In both
 * cases the caller gets a path to a file this app wrote.
 */
package com.example.qfzs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/*
 * 选择图片界面：拍照或从相册选择，返回图片文件路径（extra "photo_path"）
 */
public class SelectPicActivity extends Activity implements OnClickListener {
	private static final int TAKE_PHOTO = 1;	// 拍照
	private static final int PICK_PHOTO = 2;	// 相册选择
	public static final String KEY_PHOTO_PATH = "photo_path";	// 返回给调用者的图片路径

	private Button btn_take_photo;
	private Button btn_pick_photo;
	private Button btn_cancel;
	// 图片文件路径，界面重建时从savedInstanceState恢复
	private String picPath = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_pic_layout);
		if (savedInstanceState != null) {
			// Restores the path of a photo that was being taken when the activity was recreated.
			picPath = savedInstanceState.getString(KEY_PHOTO_PATH);
		}
		btn_take_photo = (Button) findViewById(R.id.btn_take_photo);
		btn_pick_photo = (Button) findViewById(R.id.btn_pick_photo);
		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		btn_take_photo.setOnClickListener(this);
		btn_pick_photo.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_PHOTO_PATH, picPath);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_take_photo:
			takePhoto();
			break;
		case R.id.btn_pick_photo:
			pickPhoto();
			break;
		case R.id.btn_cancel:
			setResult(RESULT_CANCELED);
			finish();
			break;
		default:
			break;
		}
	}

	/*
	 * 拍照，照片存到新建的jpg文件
	 */
	private void takePhoto() {
		File file = newPhotoFile();
		// Recorded before the camera starts, because onActivityResult looks for the photo at this
		// path rather than in the result Intent.
		picPath = file.getAbsolutePath();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		startActivityForResult(intent, TAKE_PHOTO);
	}

	/*
	 * 从相册选择图片
	 */
	private void pickPhoto() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(intent, PICK_PHOTO);
	}

	/*
	 * 新建图片文件：优先放在应用的外部图片目录，不可用时放在内部目录
	 */
	private File newPhotoFile() {
		File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (dir == null) {
			dir = getFilesDir();
		}
		// A millisecond timestamp in the name keeps successive photos from reusing a file.
		return new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == TAKE_PHOTO) {
			if (resultCode != RESULT_OK) {
				setResult(RESULT_CANCELED);
				finish();
				return;
			}
			File file = picPath == null ? null : new File(picPath);
			// A result of RESULT_OK with a missing or empty file still counts as a failure.
			if (file != null && file.exists() && file.length() > 0) {
				returnPhoto(picPath);
			} else {
				failed();
			}
		} else if (requestCode == PICK_PHOTO) {
			// Backing out, or a result without a Uri, cancels quietly with no Toast.
			if (resultCode != RESULT_OK || data == null || data.getData() == null) {
				setResult(RESULT_CANCELED);
				finish();
				return;
			}
			// 把选中的图片复制到自己的文件，调用者才能直接读取和上传
			File file = newPhotoFile();
			if (copyToFile(data.getData(), file)) {
				picPath = file.getAbsolutePath();
				returnPhoto(picPath);
			} else {
				// Removes the partial or empty copy before reporting failure.
				file.delete();
				failed();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/*
	 * 复制Uri内容到文件，成功返回true
	 */
	private boolean copyToFile(Uri uri, File file) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = getContentResolver().openInputStream(uri);
			if (in == null) {
				return false;
			}
			out = new FileOutputStream(file);
			// Copies in 8 KB chunks; len is the number of bytes read on each pass, and -1 ends the
			// loop.
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.flush();
			// An empty source counts as a failure even though no exception occurred.
			return file.length() > 0;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			// Both streams are closed on every path; exceptions from close are ignored.
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/*
	 * 返回图片路径给调用者
	 */
	private void returnPhoto(String path) {
		// This extra is the only data the caller reads; CardActivity and Supervisor look it up as
		// "photo_path".
		Intent intent = new Intent();
		intent.putExtra(KEY_PHOTO_PATH, path);
		setResult(RESULT_OK, intent);
		finish();
	}

	/*
	 * 取图失败
	 */
	private void failed() {
		Toast.makeText(this, "选择图片失败", Toast.LENGTH_SHORT).show();
		setResult(RESULT_CANCELED);
		finish();
	}
}

/*
 * Shows one full-size image downloaded from the path given in the "imgurl" extra and closes when
 * the image is tapped. AsyncImageLoader either returns a cached Drawable at once or delivers it
 * later through the callback. The callback also reports a failed load with a Toast.
 */
package com.example.qfzs;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.example.qfzs.gridimg.AsyncImageLoader;
import com.example.qfzs.gridimg.AsyncImageLoader.ImageCallback;

/*
 * 查看大图：显示上传目录下extra "imgurl"指定的图片，点击图片关闭
 */
public class ImageViewActivity extends Activity {
	private ImageView imageView;
	private AsyncImageLoader asyncImageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imageview);
		imageView = (ImageView) findViewById(R.id.bigimageView);

		String imgurl = getIntent().getStringExtra("imgurl");
		// The extra is a path relative to Constants.IMG_URL; for example, "a.jpg" becomes IMG_URL
		// + "a.jpg".
		String url = Constants.IMG_URL + imgurl;

		// 异步加载图片
		asyncImageLoader = new AsyncImageLoader();
		Drawable cachedImage = asyncImageLoader.loadDrawable(url, new ImageCallback() {
			public void imageLoaded(Drawable imageDrawable, String imageUrl) {
				if (imageDrawable != null) {
					imageView.setImageDrawable(imageDrawable);
				} else {
					Toast.makeText(ImageViewActivity.this, "图片加载失败", Toast.LENGTH_SHORT).show();
				}
			}
		});
		// Handles the case where loadDrawable hands back the image directly instead of through the
		// callback.
		if (cachedImage != null) {
			imageView.setImageDrawable(cachedImage);
		}

		// 点击图片关闭
		imageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}

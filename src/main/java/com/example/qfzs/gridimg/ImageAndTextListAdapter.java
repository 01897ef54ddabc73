/*
 * Adapts a list of ImageAndText items to grid cells from the griditem layout. Each cell shows the
 * item's caption and gets its picture from the adapter's own AsyncImageLoader, whose cache all
 * cells of this adapter share.
 */
package com.example.qfzs.gridimg;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.qfzs.R;

import java.util.List;

/*
 * 网格适配器：图片 + 文字（布局griditem）
 */
public class ImageAndTextListAdapter extends ArrayAdapter<ImageAndText> {
	private LayoutInflater inflater;
	private AsyncImageLoader asyncImageLoader;

	public ImageAndTextListAdapter(Activity activity, List<ImageAndText> list, GridView gridView) {
		// Resource 0 is passed because getView inflates the cells itself.
		super(activity, 0, list);
		this.inflater = activity.getLayoutInflater();
		this.asyncImageLoader = new AsyncImageLoader();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		//复用convertView
		if (convertView == null) {
			// Passing the parent with false gives the cell the grid's layout params without adding
			// it to the grid, which the grid does itself.
			convertView = inflater.inflate(R.layout.griditem, parent, false);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.auxiliarylist_image);
			holder.text = (TextView) convertView.findViewById(R.id.auxiliarylist_text);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ImageAndText imageAndText = getItem(position);
		holder.text.setText(imageAndText.getText());

		//异步加载图片
		asyncImageLoader.displayImage(holder.image, imageAndText.getImageUrl());
		return convertView;
	}

	static class ViewHolder {
		ImageView image;
		TextView text;
	}
}

/*
 * ListView adapter that shows each ProjectStruct as an image, a title and a bottom line, using the
 * list_row layout. It keeps a reference to the caller's list (source) and a copy (data) that the
 * list actually draws. notifyDataSetChanged re-copies source before redrawing, so changes to
 * source appear only at that point. Rows reuse convertView through a ViewHolder, and images are
 * fetched by AsyncImageLoader.
 */
package com.example.qfzs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.qfzs.adapter.ProjectStruct;
import com.example.qfzs.gridimg.AsyncImageLoader;

import java.util.ArrayList;

/*
 * 列表适配器：图片 + 标题 + 底部信息（布局list_row）
 */
public class ProjectAdapter extends BaseAdapter {
	/**
	 * The caller's list itself; ServerList appends each loaded page to it.
	 */
	private ArrayList<ProjectStruct> source;
	//列表显示的数据，调用notifyDataSetChanged时才从source更新：检索清空source时列表不受影响
	private ArrayList<ProjectStruct> data;
	private LayoutInflater inflater;
	private AsyncImageLoader asyncImageLoader;

	public ProjectAdapter(Context context, ArrayList<ProjectStruct> data) {
		this.source = data;
		// Copied so the count and items stay the same as what was last drawn until the next
		// notifyDataSetChanged.
		this.data = new ArrayList<ProjectStruct>(data);
		this.inflater = LayoutInflater.from(context);
		this.asyncImageLoader = new AsyncImageLoader();
	}

	@Override
	public void notifyDataSetChanged() {
		data = new ArrayList<ProjectStruct>(source);
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions serve as ids, so an id is not tied to an item across refreshes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		//复用convertView
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_row, parent, false);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.list_image);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.artist = (TextView) convertView.findViewById(R.id.artist);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ProjectStruct item = data.get(position);
		holder.title.setText(item.getPname());
		holder.artist.setText(item.getPbottom());

		//异步加载图片
		asyncImageLoader.displayImage(holder.image, item.getImgurl());
		return convertView;
	}

	/**
	 * Holds the three child views so findViewById runs once per inflated row, not on every bind.
	 */
	static class ViewHolder {
		ImageView image;
		TextView title;
		TextView artist;
	}
}

/*
 * Shows a paged grid of video entries, nine per pager page in a 3x3 layout, and fetches them from
 * the server 18 at a time. reload resets the fetch position and starts a request.
 * VideoPageCallback appends each reply to items, advances page and total, recomputes pageCount and
 * invalidates. onScreenChange asks for the next batch when the user reaches the last page and the
 * server reports more than are held. getView builds each page's grid once and rebinds it by offset
 * into items, hiding cells past the end.
 */
package cn.milalia.gui.components.adapters;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.milalia.biz.ApiCallback;
import cn.milalia.biz.BizHelper;
import cn.milalia.gui.pages.DialogFactory;
import cn.milalia.gui.layouts.land.SrecVideoListItemLand;

import com.mob.tools.gui.ViewPagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class VideoListAdapter extends ViewPagerAdapter {
	/** 视频列表每页加载个数 */
	private static final int PAGE_COUNT = 18;
	
	Context context;
	ArrayList<HashMap<String, Object>> items;
	private int gap;
	private int pageCount;
	private Dialog loadingDialog;
	/**
	 * page is the index of the next batch to request; the callback sets it to one past the index
	 * of each accepted reply. total is the server's count, compared with items.size() to decide
	 * whether more batches remain.
	 */
	int page;
	int total;
	TextView countView;
	String keyword;
	
	public VideoListAdapter(Context context) {
		this.context = context;
		gap = DialogFactory.dipToPx(6);
		items = new ArrayList<HashMap<String,Object>>();
	}
	
	/**
	 * Cells whose index runs past the loaded items are made invisible rather than removed, so a
	 * partial last page keeps its 3x3 layout. The map's count fields are read as Integer.
	 */
	private void bindItem(final int idx, SrecVideoListItemLand item) {
		if (idx >= items.size()) {
			item.setVisibility(View.INVISIBLE);
		} else {
			item.setVisibility(View.VISIBLE);
			
			HashMap<String, Object> map = items.get(idx);
			item.setTag(map);
			String url = (String) map.get("poster");
			item.posterView.execute(url, 0);
			
			int views = (Integer) map.get("views");
			item.viewsText.setText(String.valueOf(views));
			
			int comments = (Integer) map.get("comments");
			item.commentsText.setText(String.valueOf(comments));
			
			int likes = (Integer) map.get("likes");
			item.likesText.setText(String.valueOf(likes));
			
			int length = (Integer) map.get("length");
			item.lengthText.setText(BizHelper.formatDuration(length));
			
			item.setOnClickListener(new VideoItemClickListener(this));
		}
	}
	
	/**
	 * Any dialog still showing from an earlier request is dismissed before the reference is
	 * replaced, so it is not left on screen. The request uses the current page and keyword.
	 */
	private void loadPage() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		loadingDialog = DialogFactory.createLoadingDialog(context);
		loadingDialog.show();
		
		ApiCallback callback = new VideoPageCallback(this, context);
		callback.setProgressDialog(loadingDialog);
		BizHelper.loadVideos(keyword, page, PAGE_COUNT, callback);
	}
	
	final void updatePageCount() {
		if (items == null) {
			pageCount = 0;
		}
		// Rounds up: 20 items give 20 / 9 = 2, and since 18 < 20 a third page is added.
		pageCount = items.size() / (GRID_SIZE * GRID_SIZE);
		if (pageCount * (GRID_SIZE * GRID_SIZE) < items.size()) {
			pageCount++;
		}
	}
	
	/**
	 * The old items stay until the reply for page 0 arrives, which clears them in the callback.
	 */
	public void reload() {
		page = 0;
		total = 0;
		loadPage();
	}
	
	public void setCountView(TextView countView) {
		this.countView = countView;
	}
	
	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}
	
	public int getCount() {
		return pageCount;
	}

	private static final int GRID_SIZE = 3;
	/**
	 * page here is the pager page, not the fetch index held in the field of the same name.
	 */
	public View getView(int page, View convertView, ViewGroup parent) {
		View pageView;
		if (convertView == null) {
			LinearLayout llPage = new LinearLayout(context);
			llPage.setPadding(gap / 2, 0, gap / 2, 0);
			llPage.setOrientation(LinearLayout.VERTICAL);
			pageView = llPage;
			
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			llp.weight = 1;
			
			// With a 900x600 parent and a gap of 12 px, each cell is 900 / 3 - 12 = 288 wide and
			// (600 - 24) / 3 = 192 high.
			int width = (parent.getWidth() / GRID_SIZE) - gap;
			int height = (parent.getHeight() - gap * (GRID_SIZE - 1)) / GRID_SIZE;
			LinearLayout.LayoutParams llp1 = new LinearLayout.LayoutParams(width, height);
			
			LinearLayout.LayoutParams llpH = new LinearLayout.LayoutParams(gap, LinearLayout.LayoutParams.MATCH_PARENT);
			LinearLayout.LayoutParams llpV = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, gap);
			
			SrecVideoListItemLand[] items = new SrecVideoListItemLand[GRID_SIZE * GRID_SIZE];
			for (int r = 0; r < GRID_SIZE; r++) {
				LinearLayout llRow = new LinearLayout(context);
				llPage.addView(llRow, llp);
				for (int c = 0; c < GRID_SIZE; c++) {
					items[(r * GRID_SIZE + c)] = new SrecVideoListItemLand(context);
					
					items[(r * GRID_SIZE + c)].posterView.getLayoutParams().width = llp1.width;
					items[(r * GRID_SIZE + c)].posterView.getLayoutParams().height = llp1.height;
					
					llRow.addView(items[(r * GRID_SIZE + c)], llp1);
				}
				
				// 在每行的格子之间插入间隔
				llRow.addView(new View(context), 1, llpH);
				// With the first spacer already at index 1, index 3 falls between the second and
				// third cells, giving cell, gap, cell, gap, cell.
				llRow.addView(new View(context), 3, llpH);
			}
			
			// 在行之间插入间隔
			llPage.addView(new View(context), 1, llpV);
			// Same insertion pattern as in each row, putting a gap between the three rows.
			llPage.addView(new View(context), 3, llpV);
			// The cell array is stored as the tag, so a recycled convertView is rebound without
			// being rebuilt.
			llPage.setTag(items);
		} else {
			pageView = convertView;
		}
		
		// 绑定数据
		SrecVideoListItemLand[] items = (SrecVideoListItemLand[]) pageView.getTag();
		for (int i = 0; i < items.length; i++) {
			// Pager page 1 binds items 9 to 17.
			bindItem(page * (GRID_SIZE * GRID_SIZE) + i, items[i]);
		}
		
		return pageView;
	}
	
	public void onScreenChange(int screen, int oldScreen) {
		// Fetches only on the last page and only while total exceeds what is held. The callback
		// drops replies whose page index no longer matches.
		if (screen == pageCount - 1) {
			if (items != null && total > items.size()) {
				loadPage();
			}
		}
	}
}

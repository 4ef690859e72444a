package com.galletor.yikouguo.definewidget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galletor.yikouguo.R;
import com.galletor.yikouguo.tools.DateFormat;

/**
 * ListView with pull-to-refresh (header R.layout.head, only when a refresh listener is set) and
 * load-more (footer R.layout.loadmore: a tap on it, or scrolling to the end, asks for the next
 * page). Positions given to setSelection count data rows, not the header.
 */
public class RefreshListView extends ListView implements AbsListView.OnScrollListener {

	public interface IOnRefreshListener {
		void OnRefresh();
	}

	public interface IOnLoadMoreListener {
		void OnLoadMore();
	}

	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;
	/** finger distance per pixel the header moves */
	private static final int RATIO = 3;

	private View headView;
	private ImageView arrowImageView;
	private ProgressBar headProgressBar;
	private TextView tipsTextView;
	private TextView lastUpdatedTextView;
	private int headContentHeight;
	private int state = DONE;
	private boolean isRecored;
	private boolean pulling;
	private int startY;

	private View loadingView;
	private TextView loadMoreText;
	private boolean isLoadingMore;
	private boolean noMoreData;

	private IOnRefreshListener refreshListener;
	private IOnLoadMoreListener loadMoreListener;

	public RefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		headView = inflater.inflate(R.layout.head, this, false);
		arrowImageView = (ImageView) headView.findViewById(R.id.head_arrowImageView);
		headProgressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);
		tipsTextView = (TextView) headView.findViewById(R.id.head_tipsTextView);
		lastUpdatedTextView = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);
		headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headContentHeight = headView.getMeasuredHeight();
		headView.setPadding(0, -headContentHeight, 0, 0);
		addHeaderView(headView, null, false);

		View footView = inflater.inflate(R.layout.loadmore, this, false);
		loadingView = footView.findViewById(R.id.loading_layout);
		loadMoreText = (TextView) footView.findViewById(R.id.load_more_tv);
		footView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMore();
			}
		});
		addFooterView(footView, null, false);
		super.setOnScrollListener(this);
	}

	public void setOnRefreshListener(IOnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	public void setOnLoadMoreListener(IOnLoadMoreListener loadMoreListener) {
		this.loadMoreListener = loadMoreListener;
	}

	/**
	 * Hides the header again and notes the time of this refresh.
	 */
	public void onRefreshComplete() {
		setState(DONE);
		String time = DateFormat.getDateForSeconds(System.currentTimeMillis(), "MM-dd HH:mm");
		lastUpdatedTextView.setText(getContext().getString(
				R.string.app_list_header_refresh_last_update, time));
	}

	/**
	 * @param noMore true: the last page is in, so the footer offers no more; false: more pages, or
	 *               the same page again after a failure.
	 */
	public void onLoadMoreComplete(boolean noMore) {
		isLoadingMore = false;
		noMoreData = noMore;
		loadingView.setVisibility(View.GONE);
		loadMoreText.setText(noMore ? R.string.app_list_noMoreData : R.string.app_list_footer_more);
	}

	@Override
	public void setSelection(int position) {
		super.setSelection(position + getHeaderViewsCount());
	}

	private void loadMore() {
		if (loadMoreListener == null || isLoadingMore || noMoreData || state == REFRESHING) {
			return;
		}
		isLoadingMore = true;
		loadingView.setVisibility(View.VISIBLE);
		loadMoreText.setText(R.string.app_list_footer_loading);
		loadMoreListener.OnLoadMore();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
			loadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (refreshListener == null || isLoadingMore) {
			return super.onTouchEvent(ev);
		}
		int y = (int) ev.getY();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			isRecored = getFirstVisiblePosition() == 0;
			startY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!isRecored && getFirstVisiblePosition() == 0) {
				isRecored = true;
				startY = y;
			}
			if (isRecored && state != REFRESHING) {
				int pull = (y - startY) / RATIO;
				if (pull > 0 && !pulling) {
					// the list stops handling this gesture, so the touched row is not clicked
					pulling = true;
					MotionEvent cancel = MotionEvent.obtain(ev);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.onTouchEvent(cancel);
					cancel.recycle();
				}
				if (pulling) {
					setState(pull >= headContentHeight ? RELEASE_TO_REFRESH
							: pull > 0 ? PULL_TO_REFRESH : DONE);
					if (state != DONE) {
						headView.setPadding(0, pull - headContentHeight, 0, 0);
					}
					return true;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			isRecored = false;
			if (pulling) {
				pulling = false;
				if (state == RELEASE_TO_REFRESH && ev.getActionMasked() == MotionEvent.ACTION_UP) {
					setState(REFRESHING);
					refreshListener.OnRefresh();
				} else {
					setState(DONE);
				}
				return true;
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void setState(int newState) {
		if (newState == state && newState != DONE) {
			return;
		}
		state = newState;
		switch (state) {
		case PULL_TO_REFRESH:
		case RELEASE_TO_REFRESH:
			arrowImageView.setVisibility(View.VISIBLE);
			arrowImageView.setRotation(state == RELEASE_TO_REFRESH ? 180 : 0);
			headProgressBar.setVisibility(View.GONE);
			tipsTextView.setText(state == RELEASE_TO_REFRESH ? R.string.app_list_header_refresh_up
					: R.string.app_list_header_refresh_down);
			break;
		case REFRESHING:
			headView.setPadding(0, 0, 0, 0);
			arrowImageView.setVisibility(View.GONE);
			headProgressBar.setVisibility(View.VISIBLE);
			tipsTextView.setText(R.string.app_list_header_refreshing);
			break;
		default:
			headView.setPadding(0, -headContentHeight, 0, 0);
			arrowImageView.setVisibility(View.VISIBLE);
			arrowImageView.setRotation(0);
			headProgressBar.setVisibility(View.GONE);
			tipsTextView.setText(R.string.app_list_header_refresh_down);
			break;
		}
	}
}

/*
 * Shows loan products as list rows and runs each product's download lifecycle: view, download,
 * pause and resume, install and launch. getView binds a LoanProduct to a recycled row, sets click
 * handlers that depend on editMode, and gives the product that row's progress views so the
 * listener created in startDownload can update them. A product's download state (0 to 5) picks
 * both the button label and what handleItemAction does. An external button, attached through
 * setEditButton, switches a selection mode; leaving that mode removes the selected rows, stops
 * their tasks and deletes their files.
 */
package com.tordera.loan.download2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordera.loan.R;
import com.tordera.loan.api.ActionSender;
import com.tordera.loan.model.LoanProduct;
import com.tordera.loan.presenter.RegisterPresenter;
import com.tordera.loan.util.AppUtils;
import com.tordera.loan.util.DensityUtil;
import com.tordera.loan.util.Logger;
import com.tordera.loan.util.ReflectUtil;
import com.tordera.loan.util.RoundRectDrawable;
import com.tordera.loan.util.ScreenUtil;
import com.tordera.loan.download.DownloadTask;
import com.tordera.loan.download.ProgressListener;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

public class DownloadListAdapter extends BaseAdapter{

	private Context context;
	private List<LoanProduct> items;
	/**
	 * Label cycles through edit, cancel and delete texts; set by setEditButton, which exitEditMode
	 * and the edit-mode row handlers rely on having been called.
	 */
	private TextView editButton;

	private boolean editMode = false;
	private RegisterPresenter presenter;
	/**
	 * Count of rows marked selected in edit mode; when it drops back to 0 the edit button shows
	 * cancel instead of delete.
	 */
	private int selectedCount = 0;
	/**
	 * Product id whose row starts its download action once, the next time getView binds it outside
	 * edit mode.
	 */
	private  String autoDownloadId;

	public DownloadListAdapter(Context context,
			List<LoanProduct> items,
			RegisterPresenter presenter) {
		this.context = context;
		this.items = items;
		this.presenter = presenter;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final LoanProduct product = items.get(position);
		ViewHolder holder = null;
		// Rows are recycled, so views are looked up once and kept in the tag; each row is forced
		// to 72dp high.
		if (null == convertView) {
			convertView = View.inflate(context, R.layout.item_register, null);
			convertView.setLayoutParams(new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dpToPx(72)));
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		if(!TextUtils.isEmpty(product.getIconUrl())) {
			Picasso.with(context).load(product.getIconUrl()).resize(DensityUtil.dpToPx(36), DensityUtil.dpToPx(36)).into(holder.iconImage);
		}
		// The product takes over this row's progress views, while a product bound here earlier may
		// still hold the same views; the sizeText2 tag records the current owner so download
		// callbacks can check it before writing.
		product.progressTextView = holder.sizeText2;
		product.speedView = holder.speedText;		
		product.progressBar = holder.progressBar;
		holder.sizeText2.setTag(product);	// the product this row shows now

		// In edit mode a row tap toggles selection, and clickView gets an empty listener so taps
		// on the action button do nothing.
		if(editMode) {
			final ViewHolder clickHolder = holder;

			holder.checkImage.setVisibility(View.VISIBLE);
			if (product.isSelected()) {
				Picasso.with(context).load(R.mipmap.check_ok).into(holder.checkImage);
			} else {
				Picasso.with(context).load(R.mipmap.check_no).into(holder.checkImage);
			}
			holder.clickLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!product.isSelected()) {
						product.setSelected(true);
						Picasso.with(context).load(R.mipmap.check_ok).into(clickHolder.checkImage);
						editButton.setText("删除");
						// E.g. selecting two rows makes the count 2; unselecting both brings it to
						// 0 and the label back to cancel.
						selectedCount ++;
					} else {
						product.setSelected(false);
						Picasso.with(context).load(R.mipmap.check_no).into(clickHolder.checkImage);
						selectedCount -- ;
						if(0 == selectedCount) {
							editButton.setText("取消");
						}
					}
				}
			});
			holder.clickView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

				}
			});

		}else{
			holder.checkImage.setVisibility(View.GONE);
			holder.clickLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					presenter.openDetail("7002", context, items.get(position));
				}
			});
			final ViewHolder clickHolder = holder;
			holder.clickView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleItemAction(position,clickHolder,product);
				}
			});

			// 与待自动下载的产品相同时,自动执行一次
			if(product.getProductId().equals(autoDownloadId)) {
				// Cleared before the action runs, so later rebinds of this row do not start it
				// again.
				autoDownloadId = "";
				handleItemAction(position,holder,product);
			}
		}
		holder.nameText.setText(product.getLender());
		
		// States 0 to 3 show the static size; 4 (paused) and 5 (downloading) show the progress
		// bar, with speed text in state 5 left to the listener.
		if(product.getDownloadState() <= 3) {
			holder.sizeText.setVisibility(View.VISIBLE);
			holder.sizeText.setText(product.getApkSize());
			holder.progressLayout.setVisibility(View.GONE);
		} else {
			holder.sizeText.setVisibility(View.GONE);
			holder.progressLayout.setVisibility(View.VISIBLE);
			holder.sizeText2.setText(product.getProgressText());
			holder.progressBar.setProgress(product.getProgress());

			if(product.getDownloadState() == 4) {
				holder.speedText.setText("已暂停");
			}
		}
		
		switch (product.getDownloadState()) {
		case 0:
			holder.downloadButton.setText("查看");
			break;
		case 1:
			holder.downloadButton.setText("下载");
			break;
		case 2:
			holder.downloadButton.setText("安装");
			break;
		case 3:
			holder.downloadButton.setText("打开");
			break;
		case 4:
			holder.downloadButton.setText("继续");
			break;
		case 5:
		{
			// URLs without ".apk" cannot be paused in handleItemAction, so the label says
			// downloading instead of pause.
			if(!product.getApkUrl().contains(".apk")) {
				holder.downloadButton.setText("下载中");
			} else {
				holder.downloadButton.setText("暂停");
			}
		}

		break;
		default:
			break;
		}
		
		// The last row hides its divider line.
		if(position == items.size() - 1) {
			holder.bottomLine.setVisibility(View.GONE);
		} else {
			holder.bottomLine.setVisibility(View.VISIBLE);
		}
		
		return convertView;
	}
	
	/**
	 * Runs the action for the product's current state: 0 opens details, 1 and 4 start a download,
	 * 5 pauses, 2 installs, 3 launches the installed app.
	 */
	private void handleItemAction(int position,ViewHolder holder,LoanProduct product) {
		Logger.logInfo("downloadButtonOnClicked = " + position);
		switch (product.getDownloadState()) {
		case 0:
			presenter.openDetail("7002",context,items.get(position));
			break;
		case 1:
		case 4:
		{
			// Only a fresh download (state 1) reports action 7003; a resume from state 4 starts a
			// new task without it.
			if(1 == product.getDownloadState()) {
				ActionSender.sendAction("7003",product.getProductId());
			}
			startDownload(holder, product);
		}
		break;
		case 5:
		{
			// 只有 apk 下载可以暂停
			if(!product.getApkUrl().contains(".apk")) {
				return;
			}
			// Pausing stops and drops the task and sets state 4, so the next tap takes the resume
			// path.
			if(null != product.getDownloadTask()) {
				product.getDownloadTask().stopTask();
			}
			product.setDownloadTask(null);
			holder.downloadButton.setText("继续");
			holder.speedText.setText("已暂停");
			product.setDownloadState(4);
		}
		break;
		case 2:
			AppUtils.installApk(context, getApkFilePath(context, product.getProductId()));
			// The package name is read from the same apk so that state 3 can later launch it by
			// package.
			product.setPackageName(AppUtils.getPackageNameFromApk(context, getApkFilePath(context, product.getProductId())));
			break;
		case 3:
			Intent intent = context.getPackageManager().getLaunchIntentForPackage(product.getPackageName());
			// No launch intent (app not installed, or no launcher activity) means the tap does
			// nothing.
			if (intent != null) {
				context.startActivity(intent);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Deletes both the finished .apk and the partial .download file 100 ms later; missing files
	 * are only logged. new Handler() binds to the calling thread's Looper, so this must be called
	 * from a Looper thread.
	 */
	public static void deleteDownloadFiles (final Context context,final String productId) {

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {

				String apkFilePath = getApkFilePath(context, productId);
				String loadFilePath = getDownloadFilePath(context,productId);
				File apkFile;

				Logger.logInfo("delete package = " + apkFilePath);
				apkFile = new File(apkFilePath);
				if (apkFile.exists()) {
					Logger.logInfo("delete package = " + productId);
					apkFile.delete();
				} else {
					Logger.logInfo("delete file not exist = " + apkFilePath);
				}
				File loadFile = new File(loadFilePath);
				if(loadFile.exists()) {
					Logger.logInfo("delete loadFilePath = " + loadFilePath);
					loadFile.delete();
				}
			}
		}, 100);
	}

	public static String getApkFilePath(Context context,String productId) {
		// E.g. productId "x/42" gives the cache directory followed by "42.apk".
		return AppUtils.getDiskCacheDir(context) + fileNameOf(productId) + ".apk";
	}

	public static String getDownloadFilePath(Context context,String productId) {
		return AppUtils.getDiskCacheDir(context) + fileNameOf(productId) + ".download";
	}

	/**
	 * Keeps only the last path component of the id; a null id returns null, which string
	 * concatenation turns into the text "null".
	 */
	private static String fileNameOf(String productId) {
		if (productId == null) {
			return null;
		}
		return new File(productId).getName();
	}

	/**
	 * Switches the row to the progress layout and state 5, then stops any earlier task, so this
	 * method leaves at most one task attached to the product.
	 */
	private void startDownload(final ViewHolder holder, final LoanProduct product) {
		Logger.logInfo("startDownload = " + product.getApkUrl());
		holder.sizeText.setVisibility(View.GONE);
		holder.progressLayout.setVisibility(View.VISIBLE);
		if(!product.getApkUrl().contains(".apk")) {
			holder.downloadButton.setText("下载中");
		} else {
			holder.downloadButton.setText("暂停");
		}

		holder.speedText.setText("");
		product.setDownloadState(5);
		if(null != product.getDownloadTask()) {
			product.getDownloadTask().stopTask();
		}
		product.setDownloadTask(null);

		DownloadTask task = new DownloadTask(context,
				product.getProductId(),
				product.getApkUrl(),
				getDownloadFilePath(context,product.getProductId()),
				new ProgressListener() {
			@Override
			public void onProgress(String progressText,String speed,int progress,int status,String totalSizeText) {
				Logger.logInfo("progressUpdate size = " + progressText+",speed = "+speed + ",progress = "+ progress+ ",status = "+status);
				// Progress is stored on the product even when its row is off screen, so the next
				// getView shows the current values.
				product.setProgressText(progressText);
				product.setProgress(progress);

				// not into a row that another product took while the list scrolled
				if (product.progressTextView.getTag() == product) {
					product.progressTextView.setText(progressText);
					product.speedView.setText(speed);
					product.progressBar.setProgress(progress);
				}
				// The size label is filled from the download's total only if it was empty.
				if(TextUtils.isEmpty(product.getApkSize())) {
					product.setApkSize(totalSizeText);
				}

			}
			@Override
			public void onFinished(String progressText,String filePath) {
				Logger.logInfo("startInstall size = " + progressText + ",filePath = "+ filePath);
				// as in onProgress, and for the row the download started in
				boolean shown = holder.sizeText2.getTag() == product;
				if (product.progressTextView.getTag() == product) {
					product.speedView.setText("");
					// 1000 is the bar's max, so the bar shows full.
					product.progressBar.setProgress(1000);
					product.progressTextView.setText(progressText);
				}
				if (shown) {
					holder.downloadButton.setText("安装");
				}
				// Set to installable first; if the apk yields no package name, the file is deleted
				// and the state is reset to 1 so the next tap downloads again.
				product.setDownloadState(2);
				String packageName = AppUtils.getPackageNameFromApk(context, filePath);
				Logger.logInfo("startInstall PackageName = " + packageName);
				if(!TextUtils.isEmpty(packageName)) {
					product.setPackageName(packageName);
					presenter.updateInfo(product.getProductId(),packageName);
					AppUtils.installApk(context, filePath);
				} else {
					File file = new File(filePath);
					if(file.exists()) {
						Logger.logInfo("delete filePath = " + filePath);
						file.delete();
					}
					product.setDownloadState(1);
					if (shown) {
						holder.downloadButton.setText("重新下");
					}
				}
			}
		},true);
		// The thread-pool executor lets several product downloads run in parallel instead of
		// queuing on AsyncTask's serial default.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		product.setDownloadTask(task);
	}

	/**
	 * Caches one row's views and builds the rounded orange progress drawables.
	 */
	private class ViewHolder {
		TextView sizeText2;
		TextView speedText;
		RelativeLayout progressLayout;
		TextView sizeText;
		RelativeLayout clickLayout;
		TextView nameText;
		ImageView iconImage;
		View bottomLine;
		View clickView;
		ImageView checkImage;
		TextView downloadButton;
		ProgressBar progressBar;

		ViewHolder (View item) {
			sizeText2 = item.findViewById(R.id.tv_size2);
			speedText = item.findViewById(R.id.tv_speed);
			progressLayout = item.findViewById(R.id.rl_progress);
			sizeText = item.findViewById(R.id.tv_size);
			clickLayout = item.findViewById(R.id.rl_layout);
			nameText = item.findViewById(R.id.tv_name);
			iconImage = item.findViewById(R.id.im_icon);
			bottomLine = item.findViewById(R.id.v_bottom_line);
			clickView = item.findViewById(R.id.v_click);
			downloadButton = item.findViewById(R.id.tv_download);
			downloadButton.setBackgroundDrawable(new RoundRectDrawable(context, 13, R.color.white,1,R.color.orangeWord));
			checkImage = item.findViewById(R.id.im_check);

			progressBar = item.findViewById(R.id.progressBar);
			// ProgressBar ignores setIndeterminate(false) while mOnlyIndeterminate is true, so the
			// field is cleared first.
			ReflectUtil.setField(progressBar,"mOnlyIndeterminate",new Boolean(false));
			progressBar.setIndeterminate(false);
			float roundNum = 7;
			// RoundRectShape takes eight radii, an x and a y value for each of the four corners.
			float[] outerR = new float[]{ScreenUtil.scaleToScreen((int) roundNum),
					ScreenUtil.scaleToScreen((int) roundNum), ScreenUtil.scaleToScreen((int) roundNum), ScreenUtil.scaleToScreen((int) roundNum),
					ScreenUtil.scaleToScreen((int) roundNum), ScreenUtil.scaleToScreen((int) roundNum), ScreenUtil.scaleToScreen((int) roundNum),
					ScreenUtil.scaleToScreen((int) roundNum)}; //进度条轮廓的圆角
			ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(outerR, null, null));
			shapeDrawable.getPaint().setColor(context.getResources().getColor(R.color.orangeWord));
			// ProgressBar sets the clip level from progress/max, so progress 500 of 1000 shows the
			// left half of the bar.
			ClipDrawable clipDrawable = new ClipDrawable(shapeDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
			progressBar.setProgressDrawable(clipDrawable);
			ShapeDrawable background = new ShapeDrawable(new RoundRectShape(outerR, null, null));
			background.getPaint().setColor(Color.parseColor("#e5e5e5"));
			progressBar.setBackgroundDrawable(background);
			progressBar.setIndeterminateDrawable(context.getResources().getDrawable(android.R.drawable.progress_indeterminate_horizontal));
			progressBar.setMax(1000);

		}
	}

	/**
	 * Stops tasks and deletes files for selected rows, then sends their record ids comma-joined
	 * (e.g. "12,15") to the presenter, even when none were selected; the caller refreshes the
	 * list.
	 */
	private void removeSelectedItems() {
		String deleteIds = "";
		for(int i = 0;i < items.size();i ++) {
			if(items.get(i).isSelected()) {
				items.get(i).setSelected(false);
				if(null != items.get(i).getDownloadTask()) {
					items.get(i).getDownloadTask().stopTask();
				}
				if(!TextUtils.isEmpty(deleteIds)) {
					deleteIds += ",";
				}
				deleteIds += items.get(i).getRecordId();
				deleteDownloadFiles(context,items.get(i).getProductId());
				items.remove(i);
				// Stepping back after remove rechecks index i, which now holds the next item; e.g.
				// with A and B both selected, B moves to 0 and is still removed.
				i--;
			}
		}
		selectedCount = 0;
		presenter.deleteInfo(deleteIds);
	}

	/**
	 * Leaves edit mode without deleting anything: all selections are cleared and the list is
	 * redrawn.
	 */
	public void exitEditMode() {
		for(int i = 0;i < items.size();i ++) {
			items.get(i).setSelected(false);
		}
		selectedCount = 0;
		editMode = false;
		editButton.setText("编辑");
		notifyDataSetChanged();
	}

	public void setEditButton(TextView editButton) {
		this.editButton = editButton;
		this.editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Turning edit mode off through this button commits the deletion of the selected
				// rows.
				editMode = !editMode;
				if(editMode) {
					DownloadListAdapter.this.editButton.setText("取消");
				} else {
					DownloadListAdapter.this.editButton.setText("编辑");
					removeSelectedItems();
				}
				notifyDataSetChanged();
			}
		});

	}

	/**
	 * Takes effect the next time getView binds the product with this id outside edit mode.
	 */
	public void setAutoDownloadId(String id) {
		autoDownloadId = id;
	}
}

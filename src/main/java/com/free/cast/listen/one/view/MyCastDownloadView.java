/*
 * Shows the downloaded casts in a list, lets the user mark and delete some of them, and opens a
 * clicked cast for playback. Construction inflates the layout, wires the three buttons and the
 * list to this view, then calls onResume. onResume gives the list a fresh empty adapter and fills
 * it through onResumeCastList from the download service's list. Deleting stops the downloader,
 * removes the checked casts' files and rows, saves the remaining list and starts the downloader
 * again. Audio casts play through the app's media player service, and other casts go to an
 * external viewer.
 */
package com.free.cast.listen.one.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.free.cast.listen.one.AppApplication;
import com.free.cast.listen.one.BroadCastActivity;
import com.free.cast.listen.one.MyCastActivity;
import com.free.cast.listen.one.adapter.DownloadCastListAdapter;
import com.free.cast.listen.one.net.log.NetClickLog;
import com.free.cast.listen.one.object.CastObject;
import com.free.cast.listen.one.object.DownloadCastArrayList;
import com.free.cast.listen.one.object.util.DownloadCastArrayListUtil;
import com.free.cast.listen.one.object.util.LastViewCastArrayListUtil;
import com.free.cast.listen.one.service.DownloadService;
import com.elrotec.android.util.LogUtil;
import com.calteto.android.freecast.R;

import java.io.File;
import java.util.ArrayList;

public class MyCastDownloadView extends LinearLayout implements AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Public static handle, set in init to the most recently constructed view.
	 */
	public static MyCastDownloadView instance;

	/**
	 * Taken by casting the construction context; it stays null when the context is not a
	 * MyCastActivity, because that cast failure is only logged.
	 */
	private MyCastActivity myCastActivity;

	private AQuery aQuery;
	private RelativeLayout topLayout;
	private ListView listView;
	private DownloadCastListAdapter downloadCastListAdapter;

	private TextView noneTextView;

	private ImageButton allSelectImageButton;
	private ImageButton deleteImageButton;
	private ImageButton delCancelImageButton;

	public MyCastDownloadView(Context context) {
		super(context);
		init(context);
	}

	public MyCastDownloadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		try {
			LogUtil.d("context = " + context);
			try {
				// Caught on its own so a failed cast does not skip the rest of init.
				myCastActivity = (MyCastActivity) context;
			} catch (Exception e) {
				LogUtil.e(e);
			}

			instance = this;
			aQuery = new AQuery(this);

			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.view_mycast_download, this);

			topLayout = (RelativeLayout) view.findViewById(R.id.mycast_download_view_top_layout);
			listView = (ListView) view.findViewById(R.id.mycast_download_view_cast_listview);
			noneTextView = (TextView) view.findViewById(R.id.mycast_download_view_none_list_textview);
			allSelectImageButton = (ImageButton) view.findViewById(R.id.mycast_download_view_all_select_imagebutton);
			deleteImageButton = (ImageButton) view.findViewById(R.id.mycast_download_view_delete_imagebutton);
			delCancelImageButton = (ImageButton) view.findViewById(R.id.mycast_download_view_del_cancel_imagebutton);

			listView.setOnItemClickListener(this);

			allSelectImageButton.setOnClickListener(this);
			deleteImageButton.setOnClickListener(this);
			delCancelImageButton.setOnClickListener(this);

			LogUtil.d("listView = " + listView);

			// Must run after the views are found, because it sets their visibility and attaches
			// the adapter.
			onResume();
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	@Override
	public void onClick(View view) {
		try {
			// All three buttons share this handler; which one was pressed is chosen by comparing
			// view identity.
			if (view.equals(allSelectImageButton)) {
				// Marks every row for deletion; the redraw below shows the checks.
				for (CastObject castObject : downloadCastListAdapter.getArrayList()) {
					castObject.setDeleteCheck(true);
				}
				downloadCastListAdapter.notifyDataSetChanged();
			} else if (view.equals(deleteImageButton)) {
				// The select-all button is hidden outside delete mode, so its visibility serves as
				// the mode flag: the first press enters delete mode, and a press while in delete
				// mode asks to confirm the deletion.
				if (allSelectImageButton.getVisibility() == View.GONE) {
					allSelectImageButton.setVisibility(View.VISIBLE);
					delCancelImageButton.setVisibility(View.VISIBLE);
					downloadCastListAdapter.setDeleteMode(true);
					downloadCastListAdapter.notifyDataSetChanged();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(myCastActivity);
					builder.setMessage("선택한 캐스트를 삭제하시겠습니까?");
					builder.setPositiveButton("예", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The downloader is stopped while files and the saved list change, and
							// it is started again only after the new list is saved.
							AppApplication.getDownloadService().setDownloaderStop();
							// Walks from the end so that remove(i) does not shift indexes still to
							// be visited; with checks at 1 and 3, removing 3 first leaves row 1
							// where it was.
							for (int i = downloadCastListAdapter.getArrayList().size() - 1; i >= 0; i--) {
								if (downloadCastListAdapter.getArrayList().get(i).isDeleteCheck()) {
									CastObject castObject = downloadCastListAdapter.getArrayList().get(i);
									try {
										// If the checked cast is the one the player is playing
										// from file, the player is released and its notification
										// removed before the file is deleted; any error here is
										// swallowed so the deletion goes on.
										if (AppApplication.getMediaPlayerService().isFilePlay() &&
												AppApplication.getMediaPlayerService().getBroadCastObject().getCurrentCast().getCastId().equals(castObject.getCastId())) {
											AppApplication.getMediaPlayerService().releaseMediaPlayer();
											AppApplication.getMediaPlayerService().removeNotification();
										}
									} catch (Throwable t) {
									}
									File file = DownloadService.getCastFile(castObject);
									if ((file != null) && file.exists()) {
										file.delete();
									}
									downloadCastListAdapter.getArrayList().remove(i);
								}
							}

							// Copies the remaining rows into the DownloadCastArrayList type that
							// the save call takes.
							DownloadCastArrayList downloadCastList = new DownloadCastArrayList();
							downloadCastList.addAll(downloadCastListAdapter.getArrayList());

							DownloadCastArrayListUtil.save(myCastActivity, downloadCastList);

							AppApplication.getDownloadService().setDownloaderStart();

							// An empty result hides the top bar and shows the empty message;
							// otherwise delete mode ends and its buttons are hidden.
							if (downloadCastList.size() == 0) {
								noneTextView.setVisibility(View.VISIBLE);
								topLayout.setVisibility(View.GONE);
							} else {
								allSelectImageButton.setVisibility(View.GONE);
								delCancelImageButton.setVisibility(View.GONE);
								downloadCastListAdapter.setDeleteMode(false);
							}

							downloadCastListAdapter.notifyDataSetChanged();

							myCastActivity.setLastViewResume();
						}
					});
					builder.setNegativeButton("아니오", null);
					builder.show();
				}
			} else if (view.equals(delCancelImageButton)) {
				// Cancel clears every check, so delete mode starts with nothing selected the next
				// time it is entered.
				for (CastObject castObject : downloadCastListAdapter.getArrayList()) {
					castObject.setDeleteCheck(false);
				}
				allSelectImageButton.setVisibility(View.GONE);
				delCancelImageButton.setVisibility(View.GONE);
				downloadCastListAdapter.setDeleteMode(false);
				downloadCastListAdapter.notifyDataSetChanged();
			}
		} catch (Throwable t) {
			LogUtil.e(t);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		LogUtil.d("adapterView = " + adapterView + ", view = " + view + ", position = " + position + ", id = " + id);

		try {
			// The position indexes the adapter's own list directly.
			final CastObject castObject = downloadCastListAdapter.getArrayList().get(position);

			LogUtil.d("click castObject = " + castObject.toString());

			// Content type "A" plays in the app's media player; any other type is handed to an
			// external app through ACTION_VIEW.
			if (castObject.getContentType().equalsIgnoreCase("A")) {
				// When the player already holds this same cast, BroadCastActivity is brought to
				// the front with the continue flag, and playback is started again if it was
				// paused.
				if ((AppApplication.getMediaPlayerService().getMediaPlayer() != null) &&
						(AppApplication.getMediaPlayerService().getBroadCastObject().getCurrentCast().getCastId().equals(castObject.getCastId()))) {
					Intent intent = new Intent(myCastActivity, BroadCastActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.putExtra("INTENT_EXTRA_KEY_CONTINUE", true);
					myCastActivity.startActivity(intent);
					try {
						if (!AppApplication.getMediaPlayerService().getMediaPlayer().isPlaying()) {
							AppApplication.getMediaPlayerService().getMediaPlayer().start();
						}
					} catch (Exception e) {
						LogUtil.e(e);
					}
				} else {
					LogUtil.d("재생 중인 캐스트와 일치 하는게 없다...");

					try {
						// A different cast was clicked, so the current player is released before
						// the new cast is opened.
						if (AppApplication.getMediaPlayerService().getMediaPlayer() != null) {
							AppApplication.getMediaPlayerService().releaseMediaPlayer();
						}
					} catch (Throwable t) {
						LogUtil.e(t);
					}

					final int seekToTime = castObject.getSeekToTime();
					LogUtil.d("seekToTime = " + seekToTime);
					// A saved position above zero offers resume or restart. Restart zeroes
					// seekToTime before passing the object on. The activity starts from the dialog
					// callback, but the save below runs at once, before the user chooses.
					if (seekToTime > 0) {
						AlertDialog.Builder builder = new AlertDialog.Builder(myCastActivity);
						String msg = "마지막 재생 위치부터 이어듣기가 가능합니다.\n이어듣기 하시겠습니까?";
						builder.setMessage(msg);
						builder.setPositiveButton("이어듣기", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(myCastActivity, BroadCastActivity.class);
								intent.putExtra("INTENT_EXTRA_KEY_CAST_OBJECT", castObject);
								myCastActivity.startActivity(intent);
							}
						});
						builder.setNegativeButton("처음부터 듣기", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								castObject.setSeekToTime(0);
								Intent intent = new Intent(myCastActivity, BroadCastActivity.class);
								intent.putExtra("INTENT_EXTRA_KEY_CAST_OBJECT", castObject);
								myCastActivity.startActivity(intent);
							}
						});
						builder.show();
					} else {
						Intent intent = new Intent(myCastActivity, BroadCastActivity.class);
						intent.putExtra("INTENT_EXTRA_KEY_CAST_OBJECT", castObject);
						myCastActivity.startActivity(intent);
					}

					LastViewCastArrayListUtil.saveData(myCastActivity, castObject);
				}
			} else {
				LastViewCastArrayListUtil.saveData(myCastActivity, castObject);

				Intent intent = new Intent(Intent.ACTION_VIEW);
				if (castObject.isDownloadCompleted()) {
					File file = DownloadService.getCastFile(castObject);

					LogUtil.d("f = " + file.getAbsolutePath() + ", f.exits() = " + file.exists());

					Uri uri = Uri.fromFile(file);
					intent.setDataAndType(uri, "video/*");
				} else {
					intent.setDataAndType(Uri.parse(castObject.getMp3Url()), "video/*");
				}
				myCastActivity.startActivity(intent);

				// Pauses the in-app player, if one exists, after the external viewer is launched.
				if (AppApplication.getMediaPlayerService().getMediaPlayer() != null) {
					AppApplication.getMediaPlayerService().getMediaPlayer().pause();
				}
			}

			// Logged for each click that reaches this point without an exception, whatever branch
			// ran.
			NetClickLog.netCastClickLog(castObject.getCastId());
		} catch (Throwable t) {
			LogUtil.e(t);
		}
	}

	/**
	 * Resets the views to the list-showing state and attaches a new empty adapter. Because the
	 * adapter starts empty, onResumeCastList always takes its fill-from-empty branch when called
	 * from here.
	 */
	public void onResume() {
		LogUtil.d("다운로드 캐스트 목록 갱신 시작");

		try {
			noneTextView.setVisibility(View.GONE);
			topLayout.setVisibility(View.VISIBLE);
			allSelectImageButton.setVisibility(View.GONE);
			delCancelImageButton.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);

			downloadCastListAdapter = new DownloadCastListAdapter(myCastActivity, new ArrayList<CastObject>());
			listView.setAdapter(downloadCastListAdapter);
			downloadCastListAdapter.notifyDataSetChanged();

			onResumeCastList();
		} catch (Throwable t) {
			LogUtil.e(t);
		}

		LogUtil.d("다운로드 캐스트 목록 갱신 끝");
	}

	/**
	 * Merges the download service's list into the adapter's list. When the adapter list is empty,
	 * the service entries are copied in with their delete checks cleared. Otherwise
	 * syncDownloadCastList runs until it reports no change, and then each row's progress is
	 * refreshed by matching cast ids.
	 */
	public void onResumeCastList() {
		try {
			ArrayList<CastObject> arrayList = downloadCastListAdapter.getArrayList();
			ArrayList<CastObject> downloadCastList = AppApplication.getDownloadService().getDownloadCastArrayList();

			if (downloadCastList.size() > 0) {
				topLayout.setVisibility(View.VISIBLE);
				noneTextView.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);

				if (arrayList.size() > 0) {
					// repeat until the adapter list matches the download list
					while (!syncDownloadCastList(downloadCastList, arrayList)) {
					}

					// After syncing, each adapter row whose id matches a service entry is marked
					// as downloading and takes that entry's percent.
					for (CastObject adapterCastObject : arrayList) {
						for (CastObject castObject : downloadCastList) {
							if (adapterCastObject.getCastId().equals(castObject.getCastId())) {
								adapterCastObject.setClickDownload(true);
								adapterCastObject.setDownloadPercent(castObject.getDownloadPercent());
								break;
							}
						}
					}
				} else {
					// addAll copies references, so clearing the checks on the service's objects
					// also clears them on the rows the adapter now shows.
					arrayList.clear();
					for (CastObject castObject : downloadCastList) {
						castObject.setDeleteCheck(false);
					}
					arrayList.addAll(downloadCastList);
				}

				LogUtil.e("****************downloadCastList = " + downloadCastList.toString());

				downloadCastListAdapter.notifyDataSetChanged();

				listView.invalidate();
			} else {
				// No downloads: the list and the top bar are hidden, and the empty message is
				// shown.
				topLayout.setVisibility(View.GONE);
				noneTextView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	// Adds one missing cast or removes one stale cast per call; returns true once nothing changed.
	private boolean syncDownloadCastList(ArrayList<CastObject> downloadCastList, ArrayList<CastObject> adapterDownloadCastList) {
		// When the service list is longer, the first service cast missing from the adapter is
		// appended; otherwise the first adapter cast missing from the service is removed. For
		// service [a,b] and adapter [a,c], the sizes are equal, so call 1 removes c; call 2 finds
		// 2 > 1 and adds b; call 3 finds every id present and returns true.
		boolean isExist = false;

		if (downloadCastList.size() > adapterDownloadCastList.size()) {
			for (CastObject castObject : downloadCastList) {
				isExist = false;
				for (CastObject adapterCastObject : adapterDownloadCastList) {
					if (castObject.getCastId().equals(adapterCastObject.getCastId())) {
						isExist = true;
						break;
					}
				}

				if (!isExist) {
					// Returns right after changing the list, so the for-each over it does not go
					// on past a structural change and throw ConcurrentModificationException.
					adapterDownloadCastList.add(castObject);
					return false;
				}
			}
		} else {
			for (CastObject castObject : adapterDownloadCastList) {
				isExist = false;
				for (CastObject downloadCastObject : downloadCastList) {
					if (castObject.getCastId().equals(downloadCastObject.getCastId())) {
						isExist = true;
						break;
					}
				}

				if (!isExist) {
					// Same reason as the add: the method returns at once after removing, and the
					// caller's loop calls it again.
					adapterDownloadCastList.remove(castObject);
					return false;
				}
			}
		}

		return true;
	}

}

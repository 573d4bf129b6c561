/*
 * Shows one comic chapter page by page. The intent extra "SHOW_PAGE" picks a row of
 * ListPage.url_list, and that row's length is the page count. Each load sets url, shows the
 * progress dialog and starts a LooperThread. The thread reads the page from the SD-card cache, or
 * downloads it and caches it, and leaves it in mBitmap. It then posts MESSAGE_PAGE_LOADED so the
 * handler can show the image on the UI thread.
 */
package org.android.manhua.six;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShowPage extends Activity {
	private Context mContext;
	private ImageView mImage;
	private ScrollView mScroll;
	private final ImageDownloader imageDownloader = new ImageDownloader();
	/**
	 * mPage is the chapter row in ListPage.url_list, and totalPage is that row's length.
	 */
	private int mPage, totalPage;
	/**
	 * Page numbers start at 1, so the string index is mCurrentPage - 1; page 3 reads
	 * url_list[mPage][2].
	 */
	private int mCurrentPage = 1;
	private String url;
	private AlertDialog mProgDialog;
	protected static final int MESSAGE_PAGE_LOADED = 0;
	private String SAVEPATH = "/sdcard/buneng/";
	/**
	 * Written by LooperThread and read by the handler only after the thread's message arrives.
	 */
	private Bitmap mBitmap = null;
	private TextView pageShow;

	/**
	 * Created during construction on the main thread, so handleMessage runs there and may touch
	 * views.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case MESSAGE_PAGE_LOADED:
				mImage.setImageBitmap(mBitmap);
				mScroll.scrollTo(0, 0);
				if (mProgDialog.isShowing())
					mProgDialog.hide();
				pageShow.setText(mCurrentPage + "/" + totalPage);
				// The storage warning is shown only while page 1 is loaded, not again for later
				// pages.
				if (!Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)
						&& mCurrentPage == 1)
					Toast.makeText(mContext,
							mContext.getString(R.string.sd_not_mount),
							Toast.LENGTH_LONG).show();
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		File mainPath = new File(SAVEPATH);
		if (!mainPath.exists())
			mainPath.mkdir();

		mContext = this;

		mPage = getIntent().getIntExtra("SHOW_PAGE", 0);
		totalPage = ListPage.url_list[mPage].length;
		String noUrl = getString(ListPage.url_list[mPage][0])
				.replace("#", "/");
		// Example: "a#b#cshuai" becomes "a/b/c.jpg" under the fixed host. Any other name has every
		// "nian" replaced by ".gif".
		if (noUrl.endsWith("shuai"))// 判断图片格式
			url = "http://data1.comic.qq.com"
					+ noUrl.replace("shuai", ".jpg");
		else
			url = "http://data1.comic.qq.com"
					+ noUrl.replace("nian", ".gif");
		imageDownloader.setMode(ImageDownloader.Mode.NO_ASYNC_TASK);
		mImage = findViewById(R.id.mView);
		mScroll = findViewById(R.id.myScroll);
		pageShow = findViewById(R.id.pageShow);
		pageShow.setText("1/" + totalPage);
		Button prev = findViewById(R.id.prevView);
		prev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mCurrentPage > 1) {
					mCurrentPage--;
					// mCurrentPage is changed first so the cache check and the url both refer to
					// the new page.
					if (!checkLocalFile())
						networkCheck.CheckNetwork(ShowPage.this);
					String noUrl = getString(
							ListPage.url_list[mPage][mCurrentPage - 1])
							.replace("#", "/");
					if (noUrl.endsWith("shuai"))// 判断图片格式
						url = "http://data1.comic.qq.com"
								+ noUrl.replace("shuai", ".jpg");
					else
						url = "http://data1.comic.qq.com"
								+ noUrl.replace("nian", ".gif");
					// Id 0 makes onCreateDialog return mProgDialog; the handler hides it once the
					// page arrives.
					showDialog(0);
					LooperThread mThread = new LooperThread();
					mThread.start();
				}
			}
		});
		Button next = findViewById(R.id.NextView);
		next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mCurrentPage < totalPage) {
					mCurrentPage++;
					if (!checkLocalFile())
						networkCheck.CheckNetwork(ShowPage.this);
					String noUrl = getString(
							ListPage.url_list[mPage][mCurrentPage - 1])
							.replace("#", "/");
					if (noUrl.endsWith("shuai"))
						url = "http://data1.comic.qq.com"
								+ noUrl.replace("shuai", ".jpg");
					else
						url = "http://data1.comic.qq.com"
								+ noUrl.replace("nian", ".gif");
					showDialog(0);
					LooperThread mThread = new LooperThread();
					mThread.start();
				} else {
					AlertDialog.Builder builders = new AlertDialog.Builder(
							ShowPage.this);
					builders.setTitle(R.string.about_title);
					LayoutInflater inflater1 = LayoutInflater
							.from(ShowPage.this);
					View convertView = inflater1.inflate(R.layout.about_dialog,
							null);
					builders.setView(convertView);
					builders.setNegativeButton(R.string.look_again,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					builders.setPositiveButton(R.string.goto_home,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							});
					builders.show();
				}
			}
		});
		// First load for page 1, using the url built above.
		if (!checkLocalFile())
			networkCheck.CheckNetwork(this);
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.progress_dialog,
				findViewById(R.id.layout_root));
		TextView tv = layout.findViewById(R.id.progress_text);
		tv.setText(R.string.loading_authentication);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		// mProgDialog must exist before showDialog(0), because onCreateDialog only returns this
		// field.
		mProgDialog = builder.create();
		showDialog(0);
		LooperThread mThread = new LooperThread();
		mThread.start();
	}

	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 0:
			return mProgDialog;
		default:
			return null;
		}

	}

	private boolean checkLocalFile() {
		// Example: chapter 2, page 5 maps to SAVEPATH + "/2/2_5.html".
		String fileName = mPage + "_" + mCurrentPage + ".html";
		File cacheFile = new File(SAVEPATH + "/" + mPage + "/" + fileName);// 判断缓存文件是否存在于SD卡
		return cacheFile.exists();
	}

	private void saveMyBitmap(String bitName, String path, Bitmap bitmap)
			throws IOException {
		// mkdir creates only one level, so this relies on SAVEPATH having been created in
		// onCreate.
		File dir = new File(path + mPage);
		if (!dir.exists())
			dir.mkdir();
		File f = new File(path + "/" + mPage + "/" + bitName);
		f.createNewFile();
		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(f);
			// leading byte, skipped again when the cache file is read
			fOut.write(0);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		// The bitmap is written as JPEG at quality 80, after the leading byte.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
		try {
			fOut.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	class LooperThread extends Thread {
		public void run() {
			FileInputStream fin = null;

			// Same name scheme as checkLocalFile, so a saved page is found on the next visit.
			String fileName = mPage + "_" + mCurrentPage + ".html";
			File cacheFile = new File(SAVEPATH + "/" + mPage + "/" + fileName);// 判断缓存文件是否存在于SD卡
			if (checkLocalFile()) {
				try {
					fin = new FileInputStream(cacheFile);
					try {
						// Skips the leading byte that saveMyBitmap wrote before the JPEG data.
						fin.read();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				mBitmap = BitmapFactory.decodeStream(fin);
				try {
					if (fin != null)
						fin.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {

				// A null result is not cached, but the message below is still sent, so the dialog
				// is hidden either way.
				mBitmap = imageDownloader.downloadBitmap(url);
				try {
					if (mBitmap != null)
						saveMyBitmap(fileName, SAVEPATH, mBitmap);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// The handler uses mCurrentPage and mBitmap as they stand when the message is handled.
			Message msg = new Message();
			msg.what = MESSAGE_PAGE_LOADED;
			ShowPage.this.handler.sendMessage(msg);
		}
	}
}

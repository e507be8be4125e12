/*
 * Renders an account id and password as text onto a background image, saves it as a PNG in
 * external storage, then asks the media scanner to index it so it shows in the photo gallery.
 * saveStrsToPhotoAlbum parses the credentials into static fields and checks the storage write
 * permission. It then hands off to dealPhotoAlbum, which builds the image through makeBitmap,
 * writes it and reports the result with a toast. Because the fields are static, values kept by a
 * call that stopped for a permission request are still there for a later call.
 */
package us.brivitra.interaction;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import us.brivitra.MainActivity;
import us.brivitra.magician.R;
import us.brivitra.utils.LogUtil;

public class PotoWrapper {
	private static final String TAG = "JS PotoWrapper";
	private static final int SDK_VERSION = 19;

	public static final int REQUEST_CODE_STORAGE = 101;
	/**
	 * Shared across instances and kept when a call returns early, so a later call with empty input
	 * can reuse them; cleared after a save attempt.
	 */
	private static String id;
	private static String pwd;

	// 保存账号密码
	public void saveStrsToPhotoAlbum(MainActivity me, String strInfo) {

		// Input must have exactly two comma-separated parts: "abc,123" gives id abc and pwd 123,
		// while "abc," splits to one part because the trailing empty part is dropped, and leaves
		// earlier values untouched.
		if (strInfo != null && strInfo.length() > 0) {
			String[] data = strInfo.split(",");
			if (data.length == 2) {
				id = data[0];
				pwd = data[1];
			}
		}
		if (id == null || id.length() <= 0) {

			return;
		}
		if (pwd == null || pwd.length() <= 0) {

			return;
		}
		// From API 23 the write permission is granted at runtime; if it is missing, request it
		// with REQUEST_CODE_STORAGE and return with id and pwd still set.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE};
			for (int i = 0; i < permissions.length; i++) {
				String permission = permissions[i];
				// 权限没有被授予
				if (me.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
					me.requestPermissions(permissions, REQUEST_CODE_STORAGE);
					return;
				}
				dealPhotoAlbum(me);
				// Cleared after the attempt whether it succeeded or not; makeBitmap reads these
				// fields, so they must stay set until dealPhotoAlbum returns.
				id = null;
				pwd = null;
			}
		} else {
			dealPhotoAlbum(me);
			id = null;
			pwd = null;
		}

	}

	private void dealPhotoAlbum(MainActivity me) {
		// 先创建一个文件夹，然后将图片保存到文件夹里面
		LogUtil.i(TAG, "save account start");
		String sdpath = getSDPath();
		if (sdpath == null) {
			Toast.makeText(me, "保存失败", Toast.LENGTH_SHORT).show();
			return;
		}
		// Images go into an aone folder under the external storage root, created on first use; a
		// toast reports it if the folder cannot be created.
		sdpath = sdpath + "/aone/";
		File location = new File(sdpath);
		if (!location.exists()) {
			boolean mkdirs = location.mkdirs();
			if (!mkdirs) {
				Toast.makeText(me, "无法创建：" + sdpath, Toast.LENGTH_SHORT).show();
				return;
			}
		}
		// 保存图片名称
		String picName = sdpath + "/aone_" + System.currentTimeMillis() + ".png";
		// The millisecond timestamp in the name makes each save a new file rather than overwriting
		// an earlier one.
		File f = new File(picName);
		boolean succAlbum = false;
		try (FileOutputStream fos = new FileOutputStream(f)) {
			Bitmap bitmap = makeBitmap(me);
			// PNG is lossless, so the quality value 90 is ignored; a false return leads to the
			// failure toast.
			succAlbum = bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
			if (succAlbum) {
				// On API 19 and later only the new file is scanned; older versions get a mount
				// broadcast for the whole storage root.
				if (Build.VERSION.SDK_INT >= SDK_VERSION) {
					// 通知图库更新
					Intent scannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					Uri contentUri = Uri.fromFile(f);
					scannerIntent.setData(contentUri);
					me.sendBroadcast(scannerIntent);
				} else {
					Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED);
					intent.setData(Uri.parse("file://" + Environment.getExternalStorageDirectory()));
					me.sendBroadcast(intent);
				}
			}
			recyle(bitmap);
		} catch (IOException e) {
			e.printStackTrace();
		}
		String tip = succAlbum ? "保存成功" : "保存失败";
		Toast.makeText(me, tip, Toast.LENGTH_SHORT).show();
		LogUtil.i(TAG, "save account result: " + succAlbum);
	}

	private String getSDPath() {
		File sdDir = null;

		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED); // 判断sd卡是否存在

		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();// 获取跟目录

		}

		// Null when external storage is not mounted, which dealPhotoAlbum treats as a failed save.
		return sdDir == null ? null : sdDir.toString();

	}

	private void recyle(Bitmap bitmap) {
		// Guards against recycling the same bitmap twice.
		if (!bitmap.isRecycled()) {
			bitmap.recycle();
		}

	}

	private Bitmap makeBitmap(MainActivity me) {
		Resources r = me.getResources();
		Bitmap b = BitmapFactory.decodeResource(r, R.drawable.user_info_bg);
		int wid = b.getWidth();
		int hig = b.getHeight();
		Bitmap bitmap = Bitmap.createBitmap(wid, hig, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bitmap);

		// 内置两个字符串
		Paint p = new Paint();
		p.setColor(Color.BLACK);

		p.setTextSize(20f);
		// Output has the background's exact size; the app name sits top-left with its baseline 30
		// px down, in 20 px black text.
		c.drawBitmap(b, 0, 0, p);
		c.drawText(me.getString(R.string.app_name), 10, 30, p);
		String si = me.getString(R.string.user_id) + "：" + id;
		Rect siR = new Rect();
		p.getTextBounds(si, 0, si.length(), siR);
		// Centred horizontally: for a 600 px image and 200 px text, dxi is 200; the baseline sits
		// at 36% of the height, 180 for a 500 px image.
		int dxi = (wid - siR.width()) / 2;
		float dyi = 1.8f * hig / 5.0f;
		c.drawText(si, dxi, dyi, p);
		String sp = me.getString(R.string.user_pwd) + "：" + pwd;
		Rect spR = new Rect();
		p.getTextBounds(sp, 0, sp.length(), spR);

		int dxp = (wid - spR.width()) / 2;
		// Password baseline at 58% of the height, 290 for a 500 px image, below the id line.
		float dyp = hig * 2.9f / 5.0f;
		c.drawText(sp, dxp, dyp, p);

		return bitmap;
	}
}

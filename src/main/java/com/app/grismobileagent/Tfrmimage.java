package com.app.grismobileagent;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;

/**
 * One product's picture with its name, price and stock (extras tcod, name, price, ost). The
 * picture comes from the same places as in Tfrmimagelist: the server (gs_const imageFromHttp=1)
 * or the image folder. btnPhoto takes a new picture of the product with the device's camera into
 * the product's picture file and queues it in image_for_upload for ImageLoader.startUpload.
 */
public class Tfrmimage extends Activity {

	private static final int REQUEST_PHOTO = 1;

	private String tcod = "";
	private ImageView imgImage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frmimage);

		imgImage = (ImageView) findViewById(R.id.imgImage);
		TextView tvName = (TextView) findViewById(R.id.tvName);
		TextView tvPrice = (TextView) findViewById(R.id.tvPrice);
		TextView tvOst = (TextView) findViewById(R.id.tvOst);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.getString("tcod") != null) tcod = extras.getString("tcod");
			tvName.setText(extras.getString("name"));
			tvPrice.setText("Цена: " + valueOrEmpty(extras.getString("price")));
			tvOst.setText("Остаток: " + valueOrEmpty(extras.getString("ost")));
		}

		if (Main.imageFromHttp.equals("1")) {
			imgImage.setImageResource(R.drawable.cameragray);
			com.nostra13.universalimageloader.core.ImageLoader imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
			if (!imageLoader.isInited()) imageLoader.init(ImageLoaderConfiguration.createDefault(this));
			String url = Main.getDefaultResourceUrl() + "/ex/viewimage.php?code=" + Main.getSerialNo(this) + "&tcod=" + tcod + "&db=" + Main.dbId;
			imageLoader.displayImage(url, imgImage);
		} else {
			showImageFile();
		}
	}

	public void onClick(View v) {
		if (v.getId() == R.id.btnPhoto) {
			File file = getImageFile();
			file.getParentFile().mkdirs();

			// A file:// Uri is handed to the camera app, as Tfrmabout does for the update file.
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
			startActivityForResult(intent, REQUEST_PHOTO);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_PHOTO && resultCode == RESULT_OK) {
			Main.db.execSQL("INSERT INTO image_for_upload (tcod, database_id) VALUES (?, ?)", new Object[] {tcod, Main.dbId});
			showImageFile();
		}
	}

	/** The same file ImageLoader.uploadImage sends: PathImages/[__db-N__/]tcod.jpg. */
	private File getImageFile() {
		String dbfolder = "";
		if (Main.dbId > 1) dbfolder = "__db-" + Main.dbId + "__/";
		return new File(Main.PathImages + "/" + dbfolder + tcod + ".jpg");
	}

	private void showImageFile() {
		String path = getImageFile().getPath();
		// Camera pictures are large: decoded at most about 2048 px on the longer side.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int scale = 1;
		while (Math.max(options.outWidth, options.outHeight) / scale > 2048) scale *= 2;
		options = new BitmapFactory.Options();
		options.inSampleSize = scale;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);

		if (bitmap != null)
			imgImage.setImageBitmap(bitmap);
		else
			imgImage.setImageResource(R.drawable.cameragray);
	}

	private String valueOrEmpty(String value) {
		return value == null ? "" : value;
	}
}

/*
 * Lists the gallery's photo or video URIs in a grid and keeps the picked ones in a second list.
 * The grid's adapter draws each cell from both lists, and taps or the select-all button change the
 * picked list and redraw it. finishWithChosen turns the picked URIs into file entries and ends the
 * screen.
 */
package m.client.library.addon.media;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

import com.zenmedor.wellness.R;

import java.util.ArrayList;

import m.client.android.library.core.utils.CommonLibUtil;

import org.json.JSONArray;

/**
 * The in-app media picker: the gallery's photos (or videos, for a video mediaType) in a grid. In
 * a single_ mode a tap picks one; otherwise taps check items and OK returns them. The chosen files
 * go back as the "images" extra, a JSON array of CommonLibUtil.getJSONdata entries.
 */
public class ImageList1Activity extends Activity {

	private final ArrayList<Uri> items = new ArrayList<Uri>();
	private final ArrayList<Uri> chosen = new ArrayList<Uri>();
	private String type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_list);
		// String.valueOf turns a missing extra into "null", which matches neither test:
		// "single_video" gives a one-tap video picker, "video" a multi-select one, and a missing
		// extra a multi-select photo picker.
		String mediaType = String.valueOf(getIntent().getStringExtra("mediaType"));
		final boolean single = mediaType.startsWith("single");
		type = mediaType.endsWith("video") ? "MOVIE" : "PHOTO";
		Uri table = type.equals("MOVIE") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		Cursor cursor = getContentResolver().query(table, new String[] { MediaStore.MediaColumns._ID }, null, null, null);
		// A null cursor, from a failed query, leaves the grid empty.
		while (cursor != null && cursor.moveToNext()) {
			items.add(ContentUris.withAppendedId(table, cursor.getLong(0)));
		}
		if (cursor != null) {
			cursor.close();
		}

		final GridView grid = findViewById(R.id.grid);
		final BaseAdapter adapter = new BaseAdapter() {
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
				return position;
			}

			@Override
			public View getView(int position, View view, ViewGroup parent) {
				if (view == null) {
					view = getLayoutInflater().inflate(R.layout.image_list_item, parent, false);
				}
				((ImageView) view.findViewById(R.id.image)).setImageURI(items.get(position));
				((CheckBox) view.findViewById(R.id.check)).setChecked(chosen.contains(items.get(position)));
				return view;
			}
		};
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Uri item = items.get(position);
				// remove returns true when the item was already picked, so a second tap unpicks it
				// instead of adding it twice.
				if (!chosen.remove(item)) {
					chosen.add(item);
				}
				if (single) {
					// In single mode the first tap adds its item to an empty list and closes the
					// screen with just that one.
					finishWithChosen();
				} else {
					adapter.notifyDataSetChanged();
				}
			}
		});
		findViewById(R.id.all).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing first keeps each item in the list once, even if some were already
				// picked.
				chosen.clear();
				chosen.addAll(items);
				adapter.notifyDataSetChanged();
			}
		});
		findViewById(R.id.set).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWithChosen();
			}
		});
	}

	private void finishWithChosen() {
		JSONArray images = new JSONArray();
		for (Uri item : chosen) {
			// Each URI can yield any number of entries; one whose MIME type does not match the
			// picker's type yields none.
			JSONArray files = CommonLibUtil.getJSONdata(this, item, type);
			for (int i = 0; i < files.length(); i++) {
				images.put(files.opt(i));
			}
		}
		// RESULT_OK is set even with nothing picked, in which case the extra is "[]".
		setResult(RESULT_OK, new Intent().putExtra("images", images.toString()));
		finish();
	}
}

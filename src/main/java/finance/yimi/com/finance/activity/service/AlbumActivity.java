/*
 * Shows the device's albums in a grid and hands the tapped album's images to AlbumImageActivity,
 * along with the selection limit and the direct-complete flag read from the launching intent.
 * Albums come from AlbumLoader once, at creation, into the list that the AlbumAdapter wraps. When
 * the image screen returns BasicActivity.RESULT_SUCCESS, this activity passes that code and its
 * data unchanged to its own caller and closes. The caller therefore gets the picked images
 * straight from the image screen.
 */
package finance.yimi.com.finance.activity.service;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import finance.yimi.com.finance.BasicActivity;
import finance.yimi.com.finance.R;
import finance.yimi.com.finance.activity.service.adapter.AlbumAdapter;
import finance.yimi.com.finance.module.Album;
import finance.yimi.com.finance.module.ImageItem;
import finance.yimi.com.finance.utils.AlbumLoader;

import java.util.ArrayList;

public class AlbumActivity extends BasicActivity implements View.OnClickListener {
    /**
     * Intent keys a caller sets; their values match the AlbumImageActivity keys of the same
     * meaning.
     */
    public static final String EXTRA_MAX_SELECT = "MAX_SELECT";
    public static final String EXTRA_DIRECT_COMPLETE = "Direct_complete";
    public static final int DEFAULT_MAX_SELECT = 6;

    private final int REQUEST_CODE_IMAGE = 2000;

    private GridView gridView = null;
    private ArrayList<Album> albums = null;
    private AlbumAdapter adapter = null;
    private int maxSelect = DEFAULT_MAX_SELECT;
    private boolean directComplete = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.service_micun_album_activity);

        // initViews must run before loadAlbums, which fills the list and notifies the adapter that
        // initViews creates.
        initTitle();
        initViews();
        loadAlbums();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (albums != null) {
            albums.clear();
        }
    }

    @Override
    public void onClick(View view) {

    }

    private void initTitle() {
        setDefaultReturn();
        setTitle("相册");
    }

    private void initViews() {
        // The launching intent must carry extras; getInt yields 0 if the limit key is absent,
        // while the direct-complete flag stays false unless its key is present.
        maxSelect = getIntent().getExtras().getInt(EXTRA_MAX_SELECT);
        if (getIntent().hasExtra(EXTRA_DIRECT_COMPLETE)) {
            directComplete = getIntent().getExtras().getBoolean(EXTRA_DIRECT_COMPLETE);
        }
        gridView = (GridView) findViewById(R.id.grid);

        albums = new ArrayList<Album>();
        adapter = new AlbumAdapter(getApplicationContext(), albums);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Album album = adapter.getItem(position);
                // The cast needs getImageList to return an ArrayList, since putParcelableArrayList
                // takes only that type.
                ArrayList<ImageItem> images = (ArrayList<ImageItem>) album.getImageList();
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList(AlbumImageActivity.EXTRA_BUNDLE_DATA, images);
                bundle.putInt(AlbumImageActivity.EXTRA_MAX_SELECT, maxSelect);
                bundle.putBoolean(AlbumImageActivity.EXTRA_DIRECT_COMPLETE, directComplete);
                startActivityForResultWithExtras(AlbumImageActivity.class, bundle, REQUEST_CODE_IMAGE);
            }
        });
    }

    private void loadAlbums() {
        albums.addAll(AlbumLoader.getInstance().getAlbums(getApplicationContext(), false));
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result code leaves this album grid open for another choice.
        if (resultCode == BasicActivity.RESULT_SUCCESS) {
            setResult(resultCode, data);
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                // The caller sees RESULT_CANCELED as no selection.
                setResult(RESULT_CANCELED);
                finish();
                ret = true;
            }
            break;
            default:
                ret = super.onKeyDown(keyCode, event);
                break;
        }
        return ret;
    }
}

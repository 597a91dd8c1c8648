/*
 * A frame that shows the playing song's cover at the left and, over it, the components given as
 * JSON. openMusicView sets the gradient flag, then the background and components, then the cover;
 * later calls to updateMusicView restyle the frame and replace the components. While attached, the
 * view is a player event listener, so each song switch loads the new cover. Images load on one
 * shared single-thread executor and land on the main thread, and taps on components reach the
 * action listener as clickEvent objects.
 */
package ox.player.play;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ox.widget.AssetUtil;
import com.ox.widget.SmartImageTask;
import com.ox.widget.WebImage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ox.player.aidl.listener.OnPlayerEventListener;
import ox.player.aidl.model.SongInfo;
import ox.player.manager.MusicManager;
import ox.player.utils.UZUtility;

/**
 * The floating player: the playing song's cover in a square at the left, then the components
 * that JS gave, each placed by its rect in dp.
 */
public class MusicView extends FrameLayout implements OnPlayerEventListener {
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();
    private final ImageView mCover;
    private OnActionListener mOnActionListener;
    private boolean mGradient;

    public interface OnActionListener {
        void onClick(JSONObject dic);
    }

    public MusicView(Context context) {
        super(context);
        // Measures with the height spec on both sides, so the cover is as wide as the view is tall
        // and stays square.
        mCover = new ImageView(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(heightMeasureSpec, heightMeasureSpec);
            }
        };
        mCover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(mCover, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnActionListener(OnActionListener listener) {
        mOnActionListener = listener;
    }

    public void openMusicView(SongInfo song, JSONArray components, String backgroundColor, int radius, boolean isGradient) {
        mGradient = isGradient;
        updateMusicView(components, backgroundColor, radius);
        onMusicSwitch(song);
    }

    /**
     * New background and radius; the given components, when there are some, replace the shown
     * ones.
     */
    public void updateMusicView(JSONArray components, String backgroundColor, int radius) {
        int color = Color.parseColor(backgroundColor);
        // Each channel moves halfway to 255 and alpha is kept: red 100 becomes (100+255)/2 = 177.
        int light = Color.argb(Color.alpha(color), (Color.red(color) + 255) / 2,
                (Color.green(color) + 255) / 2, (Color.blue(color) + 255) / 2);
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{color, mGradient ? light : color});
        background.setCornerRadius(radius);
        setBackground(background);
        if (components != null && components.length() > 0) {
            // Child 0 is the cover, so this removes only the components; an empty or null array
            // keeps the ones shown.
            removeViews(1, getChildCount() - 1);
            for (int i = 0; i < components.length(); i++) {
                try {
                    // An entry that is not an object or has no id throws and is skipped, and the
                    // others still show.
                    addComponent(components.getJSONObject(i));
                } catch (JSONException e) {
                }
            }
        }
    }

    /**
     * Shows a text or an image component; one with the id of a shown one replaces it.
     */
    public void addComponent(JSONObject component) throws JSONException {
        final String id = component.getString("id");
        JSONObject rect = component.optJSONObject("rect");
        if (rect == null) {
            rect = new JSONObject();
        }
        final View view;
        // Any object with a text key, even an empty one, becomes a TextView; everything else is
        // treated as an image.
        if (component.has("text")) {
            TextView text = new TextView(getContext());
            text.setText(component.optString("text"));
            text.setTextColor(Color.parseColor(component.optString("color", "#FFFFFF")));
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, component.optInt("size", 14));
            view = text;
        } else {
            final ImageView image = new ImageView(getContext());
            String url = component.optString("image");
            // http and https URLs go through the web cache; any other value is read relative to
            // AssetUtil's base, and gives no image when it cannot be read.
            if (url.startsWith("http")) {
                load(url, image);
            } else {
                image.setImageBitmap(AssetUtil.getInstance().getImage(url));
            }
            view = image;
        }
        // Missing rect keys count as 0, so a component without a rect has zero size at the top
        // left.
        LayoutParams params = new LayoutParams(dip(rect.optInt("w")), dip(rect.optInt("h")));
        params.leftMargin = dip(rect.optInt("x"));
        params.topMargin = dip(rect.optInt("y"));
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnActionListener != null) {
                    mOnActionListener.onClick(clickEvent(id));
                }
            }
        });
        // Removes an earlier component with the same id before adding, so each id is shown once.
        removeView(findViewWithTag(id));
        view.setTag(id);
        addView(view, params);
    }

    private int dip(int dp) {
        return UZUtility.dipToPix(getContext(), dp);
    }

    private void load(String url, final ImageView image) {
        SmartImageTask task = new SmartImageTask(getContext(), new WebImage(url));
        task.setOnCompleteHandler(new SmartImageTask.OnCompleteHandler() {
            @Override
            public void onComplete(Bitmap bitmap) {
                // Runs on the main thread; a failed load passes null and clears the image.
                image.setImageBitmap(bitmap);
            }
        });
        task.executeOn(sExecutor);
    }

    /**
     * The tap event that JS gets: code 6 with the id of what was tapped.
     */
    public static JSONObject clickEvent(String id) {
        Map<String, Object> event = new HashMap<>();
        event.put("code", 6);
        event.put("id", id);
        event.put("text", "点击");
        return new JSONObject(event);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering on attach and removing on detach keeps a detached view from getting events
        // and from being held by MusicManager.
        MusicManager.get().addPlayerEventListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        MusicManager.get().removePlayerEventListener(this);
    }

    /**
     * The cover follows the playing song.
     */
    @Override
    public void onMusicSwitch(SongInfo songInfo) {
        mCover.setImageBitmap(null);
        load(songInfo.getSongCover(), mCover);
    }
}

/*
 * Renders recordings as list rows and can append one extra row holding a loading spinner, which
 * the activity shows while more pages remain. The row whose recording URL equals the playing media
 * id gets a selected play icon, while deleted recordings get a removed icon and cannot be clicked.
 */
package com.telvovia.voipclient.fccdialer.common.ui;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvovia.sipphone.fcccommon.model.Recording;
import com.telvovia.voipclient.common.adapter.AbsItemsAdapter;
import com.telvovia.voipclient.common.utils.DateTimeUtils;
import com.telvovia.voipclient.fccdialer.common.R;

import java.util.List;

public class OnlineCallProfileRecordingsAdapter extends AbsItemsAdapter<Recording> {

    /**
     * When true, getCount reports one row more than the items, and that last row is the spinner.
     */
    private boolean mShowLoadingItem = false;
    private String mPlayingMediaId = null;

    public OnlineCallProfileRecordingsAdapter(Context context) {
        super(context);
    }

    public OnlineCallProfileRecordingsAdapter(Context context, List<Recording> items) {
        super(context, items);
    }

    public void setShowLoadingItem(boolean show) {
        // Notifies only on an actual change, so repeated calls with the same value do not redraw
        // the list.
        if (mShowLoadingItem != show) {
            mShowLoadingItem = show;
            notifyDataSetChanged();
        }
    }

    public boolean getShowLoadingItem() {
        return mShowLoadingItem;
    }

    /**
     * Compared with each recording's URL in getView; null means nothing is marked as playing.
     */
    public void setPlayingMediaId(String id) {
        mPlayingMediaId = id;
        notifyDataSetChanged();
    }

    public String getPlayingMediaId() {
        return mPlayingMediaId;
    }

    @Override
    public int getCount() {
        return super.getCount() + (mShowLoadingItem ? 1 : 0);
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list ask isEnabled for each row, which is how the loading row
        // and deleted recordings become unclickable.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // For the loading row the first clause is false and && short-circuits, so getItem is never
        // called past the last item, e.g. position 20 with 20 items.
        return (!mShowLoadingItem || position < super.getCount()) && !((Recording) getItem(position)).isDeleted();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Both row kinds use one layout and differ only in which parts are visible, so
            // recycled views can serve either kind.
            convertView = getLayoutInflater().inflate(R.layout.fcc_online_call_profile_recording_item, null);
        }
        final View root = convertView.findViewById(R.id.recording_group);
        final TextView textTime = (TextView) convertView.findViewById(R.id.text_time);
        final TextView textDuration = (TextView) convertView.findViewById(R.id.text_duration);
        final View loadingProgress = convertView.findViewById(R.id.loading_progress);
        final ImageView imgPlay = (ImageView) convertView.findViewById(R.id.img_play);
        // With 20 items and the loading row shown, positions 0 to 19 are recordings and 20 is the
        // spinner.
        if (mShowLoadingItem && position >= super.getCount()) {
            root.setVisibility(View.GONE);
            loadingProgress.setVisibility(View.VISIBLE);
        } else {
            final Recording rec = (Recording) getItem(position);
            root.setVisibility(View.VISIBLE);
            textTime.setText(formatTime(getContext(), rec.getTime()));
            textDuration.setText(DateTimeUtils.getDuration(rec.getDuration(), false));
            loadingProgress.setVisibility(View.GONE);
            if (!rec.isDeleted()) {
                imgPlay.setImageResource(R.drawable.fcc_ic_list_recording_play_selector);
                // The selected state picks the playing variant of the selector drawable.
                imgPlay.setSelected(mPlayingMediaId != null && mPlayingMediaId.equals(rec.getUrl()) ? true : false);
            } else {
                imgPlay.setImageResource(R.drawable.fcc_ic_list_recording_removed_selector);
                imgPlay.setSelected(false);
            }
        }
        return convertView;
    }

    private static String formatTime(Context context, long time) {
        // Formats the time relative to now at minute resolution; times older than a day show the
        // date along with the time.
        return (String) DateUtils.getRelativeDateTimeString(context, time, DateUtils.MINUTE_IN_MILLIS, DateUtils.DAY_IN_MILLIS, 0);
    }
}

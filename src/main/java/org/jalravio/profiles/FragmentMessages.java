/*
 * Shows one chat conversation as a list and sends new messages through bus events. Resume, the
 * refresh menu item and a successful send each post "local_messages". Its "local_messages_done"
 * reply brings the partner id, the messages and a page value; these are stored, passed to the
 * adapter, set as the current chat, and the partner's unread count is reset to 0. Pausing clears
 * the current chat in App's messaging object. The adapter keeps its own list sorted by id. Each
 * row gets an avatar on the side that matches the sender, a date header only when the day changes,
 * and attached images.
 */
package org.jalravio.profiles;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrotec.tools.dates.Dates;
import com.cyrotec.tools.i18n.I18n;
import com.cyrotec.tools.objects.BdbBusMessage;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

import org.apmem.tools.layouts.FlowLayout;
import org.jalravio.profiles.objects.BklIcon;
import org.jalravio.profiles.objects.BklMessage;
import org.jalravio.profiles.objects.BklUser;

public class FragmentMessages extends FragmentBase {

    private Adapter mAdapter;
    private Collection<BklMessage> mMessages;
    private Integer mMessagesPage;
    private ListView mMessagesView;
    /**
     * The chat partner's id from the last "local_messages_done"; getView uses it to decide which
     * images can be clicked.
     */
    private String mUserId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_messages, null);
        setSubtitle("mensajes");

        mAdapter = new Adapter(getActivity());

        mMessagesView = (ListView) view.findViewById(R.id.messages);
        mMessagesView.setAdapter(mAdapter);

        ImageButton attach = (ImageButton) view.findViewById(R.id.attach);
        attach.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ActivityProfile) getActivity()).loadFeature(Uri.parse("profile_attach.php"), false, true);
            }
        });

        ImageButton send = (ImageButton) view.findViewById(R.id.send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The field is looked up through getView() at click time, not captured when the
                // view is created.
                EditText edit = (EditText) getView().findViewById(R.id.message);
                String text = edit.getText().toString().trim();
                // Input that is empty or only whitespace is not sent, but the field below is
                // cleared either way.
                if (text.length() > 0)
                    EventBus.getDefault().post(new BdbBusMessage("local_message_send", null, text, null, null));
                edit.setText(null);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the conversation every time the fragment resumes.
        EventBus.getDefault().post(new BdbBusMessage("local_messages", null, 0, true));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes the setCurrentChat(mUserId) done by the load handler while the screen is paused.
        App.get().BklMessaging.setCurrentChat(null);
    }

    @Override
    public void onEvent(BdbBusMessage event) {
        super.onEvent(event);
        switch (event.name) {
            case "local_message_send_done":
                // Reloads the list so it includes the sent message, then plays a sound.
                EventBus.getDefault().post(new BdbBusMessage("local_messages", null, 0, true));
                MediaPlayer player = MediaPlayer.create(getActivity(), R.raw.chat_receive);
                // Each send creates its own MediaPlayer, and the player releases itself when
                // playback finishes.
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                player.start();
                break;
            case "local_messages_done":
                // The reply's args are, in order: the partner id, the message collection and the
                // page number.
                mUserId = (String) (event.args[0]);
                mMessages = (Collection<BklMessage>) event.args[1];
                mMessagesPage = (Integer) event.args[2];
                App.get().BklMessaging.setCurrentChat(mUserId);
                mAdapter.setMessages(mMessages);
                // Selecting a position equal to the row count scrolls to the end, where the
                // highest id sits after sorting.
                mMessagesView.setSelection(mMessagesView.getCount());
                // The partner's unread count is set to 0 because the messages are now on screen.
                App.get().BklMessaging.setUserUnreadsCount(mUserId, 0);
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_messages, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_refresh:
                EventBus.getDefault().post(new BdbBusMessage("local_messages", null, 0, true));
                break;
        }
        // Returns false even after the refresh item has been handled.
        return false;
    }


    public class Adapter extends BaseAdapter {
        private Context mContext;
        /**
         * The adapter's own list; setMessages copies into it, so sorting never reorders the
         * caller's collection.
         */
        private ArrayList<BklMessage> mMessages;

        public Adapter(Context context) {
            mContext = context;
            mMessages = new ArrayList<>();
        }

        public void setMessages(Collection<BklMessage> messages) {
            // Clears and refills the list, so each call replaces the previous conversation rather
            // than adding to it.
            mMessages.clear();
            mMessages.addAll(messages);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mMessages.size();
        }


        @Override
        public BklMessage getItem(int position) {
            return mMessages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Every notify sorts first, so rows always appear in ascending order by each message's id
         * compareTo, whoever triggers the refresh.
         */
        @Override
        public void notifyDataSetChanged() {
            Collections.sort(mMessages, new Comparator<BklMessage>() {
                @Override
                public int compare(BklMessage m1, BklMessage m2) {
                    return m1.id.compareTo(m2.id);
                }
            });
            super.notifyDataSetChanged();
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HolderMessage holder;
            // Row recycling: a holder is built only when a row is first inflated, stored in its
            // tag and reused after that.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_message, parent, false);
                holder = new HolderMessage();
                holder.date = (TextView) convertView.findViewById(R.id.date);
                holder.avatar1 = (RelativeLayout) convertView.findViewById(R.id.avatar1);
                holder.avatar1_thumb = (ImageView) convertView.findViewById(R.id.avatar1_thumb);
                holder.avatar2 = (RelativeLayout) convertView.findViewById(R.id.avatar2);
                holder.avatar2_thumb = (ImageView) convertView.findViewById(R.id.avatar2_thumb);
                holder.bubble = (LinearLayout) convertView.findViewById(R.id.bubble);
                holder.nick = (TextView) convertView.findViewById(R.id.nick);
                holder.time = (TextView) convertView.findViewById(R.id.time);
                holder.html = (TextView) convertView.findViewById(R.id.html);
                holder.images = (FlowLayout) convertView.findViewById(R.id.images);
                convertView.setTag(holder);
            }
            else
                holder = (HolderMessage) convertView.getTag();


            BklMessage message = getItem(position);
            // The previous message, or null for the first row, decides whether the date header is
            // shown.
            BklMessage message_previous = (position == 0 ? null : getItem(position - 1));
            // The sender's profile comes from App's user cache and supplies the nick and
            // thumbnail.
            BklUser user = App.get().getCachedUser(message.from);

            // A message whose sender equals the connection's user id shows avatar2; any other
            // sender shows avatar1. Exactly one of the two is visible.
            holder.avatar1.setVisibility(message.from.equals(BklConnection.get().getUserID()) ? View.GONE : View.VISIBLE);
            holder.avatar2.setVisibility(message.from.equals(BklConnection.get().getUserID()) ? View.VISIBLE : View.GONE);
            ImageLoader.getInstance().displayImage(BklConnection.get().absUrl(user.thumb.ldef), message.from.equals(BklConnection.get().getUserID()) ? holder.avatar2_thumb : holder.avatar1_thumb);

            // The first row always shows the date. A later row hides it when both messages format
            // to the same day. Example: the previous message sent late on one day and this one
            // shortly after midnight give different strings, so the header shows.
            holder.date.setVisibility(message_previous == null ? View.VISIBLE :
                    Dates.unixtime_to_userdate(message_previous.sent, I18n.get().getLocale()).equals(Dates.unixtime_to_userdate(message.sent, I18n.get().getLocale())) ? View.GONE :
                            View.VISIBLE);
            holder.date.setText(Dates.unixtime_to_userdate(message.sent, I18n.get().getLocale()));

            holder.nick.setText("@" + user.nick);
            holder.time.setText(Dates.unixtime_to_usertime(message.sent, I18n.get().getLocale()));

            // A null html hides the text, and it is still set to "" so a recycled row does not
            // keep the old content.
            holder.html.setVisibility(message.html != null ? View.VISIBLE : View.GONE);
            holder.html.setText(Html.fromHtml(message.html == null ? "" : message.html));

            // Images are rebuilt on every bind; removeAllViews drops children left by the message
            // this recycled row showed before.
            holder.images.setVisibility(message.images != null ? View.VISIBLE : View.GONE);
            if (message.images != null) {
                holder.images.removeAllViews();
                for (int i = 0; i < message.images.size(); i++) {
                    BklIcon image = message.images.get(i);
                    // A new image view is inflated on each bind; image views are not recycled.
                    final View view_image = LayoutInflater.from(mContext).inflate(R.layout.item_message_image, parent, false);
                    ImageView avatar = (ImageView) view_image.findViewById(R.id.avatar);
                    TextView info = (TextView) view_image.findViewById(R.id.info);

                    ImageLoader.getInstance().displayImage(BklConnection.get().absUrl(image.ldef), avatar);
                    // The image's info key is turned into a phrase and shown in upper case.
                    info.setText(I18n.get().getPhrase(image.info).toUpperCase());

                    holder.images.addView(view_image);

                    // Only images sent by the chat partner get a click handler that opens the
                    // privates feature; the user's own images are not clickable.
                    if (message.from.equals(mUserId)) {
                        view_image.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Uri url = Uri.parse("profile_privates.php");
                                ((ActivityProfile) getActivity()).loadFeature(url, false, true);
                            }
                        });
                    }
                }
            }

            return convertView;
        }

        /**
         * Caches the row's views so getView avoids repeated findViewById calls on recycled rows.
         */
        private class HolderMessage {
            public TextView nick;
            public ImageView avatar1_thumb;
            public ImageView avatar2_thumb;
            public TextView time;
            public TextView html;
            public TextView date;
            public LinearLayout bubble;
            public RelativeLayout avatar1;
            public RelativeLayout avatar2;
            public FlowLayout images;
        }
    }
}

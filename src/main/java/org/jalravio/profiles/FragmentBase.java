/*
 * Base for the app's fragments. It keeps each fragment subscribed to the EventBus only while
 * resumed, holds the Uri the fragment was opened with, and forwards title, progress and tracking
 * calls to the host activity. onResume registers with the bus, passes the Uri to the activity and
 * reports it for screen tracking. onPause unregisters before the superclass pause. Subclasses
 * override onEvent and call super first.
 */
package org.jalravio.profiles;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.cyrotec.tools.objects.BdbBusMessage;

import de.greenrobot.event.EventBus;

public class FragmentBase extends Fragment {

    /**
     * Never null: it starts as Uri.EMPTY and setUri maps null to Uri.EMPTY.
     */
    private Uri mUri;

    public FragmentBase() {

        mUri = Uri.EMPTY;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses the "URI" argument when present; otherwise the Uri stays empty.
        if ((getArguments() != null) && (getArguments().containsKey("URI"))) {
            setUri((Uri) getArguments().getParcelable("URI"));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registering first lets a subclass post requests right after super.onResume and still
        // receive its own messages in onEvent.
        EventBus.getDefault().register(this);

        ((ActivityBase) getActivity()).setUri(getUri());
        App.get().trackScreen(getUri());
    }

    @Override
    public void onPause() {

        // Unregistering before super.onPause means no bus event reaches a paused fragment.
        EventBus.getDefault().unregister(this);

        super.onPause();
    }

    public void setUri(Uri uri) {
        mUri = (uri != null) ? (uri) : (Uri.EMPTY);
    }

    public Uri getUri() {
        return mUri;
    }

    public void setSubtitle(String subtitle) {
        ((ActionBarActivity) getActivity()).getSupportActionBar().setSubtitle(subtitle);
    }

    public void setTitle(String title) {
        ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(title);
    }

    /**
     * An empty handler that subclasses extend. Each subclass handles only the message names it
     * lists; others fall through.
     */
    public void onEvent(BdbBusMessage message) {

        switch (message.name) {

        }
    }

    public void showToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    public InputMethodManager getImm() {
        return (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public void showAlert(String message) {

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * These helpers cast getActivity to ActivityBase, and the title helpers cast it to
     * ActionBarActivity. They need the fragment to be attached to such an activity, since
     * getActivity is null otherwise.
     */
    public void startProgress() {
        ((ActivityBase) getActivity()).startProgress();
    }

    public void stopProgress() {
        ((ActivityBase) getActivity()).stopProgress();
    }
}

/*
 * Hosts one fragment at a time in R.id.frame for the user whose id rides in the uri's user_id
 * parameter, and picks that fragment from the uri's last path segment. loadFeature keeps mUserId
 * and the uri in step. onResume first uploads an image that onActivityResult stored, then loads
 * the pending next uri. onEvent answers the fragments' local_* bus messages by calling the
 * matching Epi*.Run, with mUserId for most of them, and posts the reply back as a local_*_done
 * message.
 */
package org.jalravio.profiles;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.cyrotec.tools.objects.BdbBusMessage;

import de.greenrobot.event.EventBus;

import java.io.FileNotFoundException;

import org.apache.commons.lang3.ArrayUtils;
import org.jalravio.profiles.api.EpiAlbumsAdd;
import org.jalravio.profiles.api.EpiAttach;
import org.jalravio.profiles.api.EpiMessages;
import org.jalravio.profiles.api.EpiProfile;
import org.jalravio.profiles.api.EpiSend;
import org.jalravio.profiles.objects.BklImage;

/**
 * Shows another user, the one of its data uri (profile.php?user_id=…): the profile, its images,
 * the messages with that user and the attachments. It answers the fragments' "local_*" messages
 * with that user's id.
 */
public class ActivityProfile extends ActivityBase {

    /**
     * Last user id read from a loaded uri; it fills in the user_id of later uris that lack one and
     * is the user of the profile, messages and send requests in onEvent.
     */
    private String mUserId;
    /**
     * Image picked through onActivityResult, held until onResume uploads it and then cleared, so
     * it is sent once.
     */
    private Uri mImageChoose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mImageChoose != null) {
            try {
                // The upload goes through a plain ServiceApi.Handler, so its reply is posted as
                // "local_upload_done" or "local_upload_error".
                EpiAlbumsAdd.Run(new Object[]{BklImage.newUpload(0, encodeImage(mImageChoose))}, new ServiceApi.Handler("local_upload"));
            } catch (FileNotFoundException e) {
                App.get().error(0, e.getMessage(), true);
            }
            mImageChoose = null;
        }
        // The pending uri is consumed once: it is loaded here and then reset to Uri.EMPTY, so a
        // later resume with no new uri loads nothing. Reload is forced when it differs from the
        // current uri.
        if (getNextUri() != Uri.EMPTY)
            loadFeature(getNextUri(), false, getNextUri() != getUri());
        setNextUri(Uri.EMPTY);
    }

    public void loadFeature(Uri url, boolean pCanGoBack, boolean pForceReload) {
        // Every feature of this activity is about one user, so its id stays in the uri.
        if (url.getQueryParameter("user_id") != null)
            mUserId = url.getQueryParameter("user_id");
        else
            url = url.buildUpon().appendQueryParameter("user_id", mUserId).build();
        // For example, profile_messages.php?user_id=7 gives "profile_messages.php". Unless the
        // reload is forced, asking for the feature already shown does nothing, even when other
        // query parameters differ.
        String feature = App.get().uriToFeature(url);
        if (!pForceReload && App.get().uriToFeature(getUri()).equals(feature))
            return;

        FragmentBase fragment;
        switch (feature) {
            case "profile.php":
                fragment = new FragmentProfile();
                break;
            case "profile_images.php":
                fragment = new FragmentImages();
                break;
            case "profile_messages.php":
                fragment = new FragmentMessages();
                break;
            case "profile_attach.php":
                fragment = new FragmentAttach();
                break;
            // Any other feature name falls back to the placeholder page.
            default:
                fragment = new FragmentSoon();
                break;
        }
        Bundle args = new Bundle();
        // The fragment gets the completed uri, user_id included, under the "URI" key.
        args.putParcelable("URI", url);
        fragment.setArguments(args);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Only navigations that may go back are put on the back stack; the others replace the
        // current fragment in place.
        if (pCanGoBack)
            ft.addToBackStack(null);
        ft.replace(R.id.frame, fragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // Request code 200 with RESULT_OK is the image pick. The uri is only stored here and is
        // uploaded in onResume, which runs after this callback.
        if (request == 200 && result == Activity.RESULT_OK)
            mImageChoose = data.getData();
    }

    @Override
    public void onEvent(BdbBusMessage event) {
        // Base handling runs first, then the local_* names below; any other name falls through
        // untouched.
        super.onEvent(event);
        switch (event.name) {
            case "local_profile":
                EpiProfile.Run(new Object[]{mUserId, null}, new ServiceApi.Handler(event.name) {
                    @Override
                    public void onSuccess(Object data) {
                        EpiProfile.Data profile = (EpiProfile.Data) data;
                        // Cached so other screens can find this user by id through getCachedUser.
                        App.get().cacheUser(profile.user);
                        EventBus.getDefault().post(new BdbBusMessage("local_profile_done", null, profile.user, profile.profile, profile.images, profile.acis));
                    }
                });
                break;
            case "local_messages":
                // The fragment's first argument goes to EpiMessages after the user id.
                EpiMessages.Run(new Object[]{mUserId, event.args[0]}, new ServiceApi.Handler(event.name) {
                    @Override
                    public void onSuccess(Object data) {
                        EpiMessages.Data messages = (EpiMessages.Data) data;
                        EventBus.getDefault().post(new BdbBusMessage("local_messages_done", null, messages.user_id, messages.messages, messages.page));
                    }
                });
                break;
            case "local_message_send":
                // ArrayUtils.add returns a new array with mUserId at index 0, so EpiSend gets the
                // user id followed by the fragment's arguments.
                EpiSend.Run(ArrayUtils.add(event.args, 0, mUserId), new ServiceApi.Handler(event.name));
                break;
            case "local_attach":
                // Unlike the other requests, the attachment request takes the fragment's arguments
                // as they are, with no user id added.
                EpiAttach.Run(event.args, new ServiceApi.Handler(event.name) {
                    @Override
                    public void onSuccess(Object data) {
                        EventBus.getDefault().post(new BdbBusMessage("local_attach_done", null, ((EpiAttach.Data) data).images));
                    }
                });
                break;
        }
    }
}

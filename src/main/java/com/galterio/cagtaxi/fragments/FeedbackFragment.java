/*
 * Shows a feedback form with email, terminal, category and description fields plus a horizontal
 * strip of gallery images or videos, and posts it to the server. Creating the view requests the
 * category list, and its answer fills listFeedbackCategory, appends a hint entry at the end and
 * only then calls setSpinnerValue, which fills both spinners. Submit checks the spinners and the
 * description before posting through a new WSHelper, and a reply with status "ok" clears the form.
 * Picking media goes through the storage permission check first, then onActivityResult turns the
 * chosen file into a Media added to mediaPagerAdapter. One PostFeedbackListener class handles both
 * the category reply and the submit reply.
 */
package com.galterio.cagtaxi.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galterio.cagtaxi.R;
import com.galterio.cagtaxi.adapter.HintArrayAdapter;
import com.galterio.cagtaxi.adapter.MediaPagerAdapter;
import com.galterio.cagtaxi.helpers.Helpers;
import com.galterio.cagtaxi.helpers.PermissionUtils;
import com.galterio.cagtaxi.helpers.ToastUtils;
import com.galterio.cagtaxi.helpers.WSHelper.WSHelper;
import com.galterio.cagtaxi.helpers.WSHelper.WSListener;
import com.galterio.cagtaxi.models.Media;
import com.flurry.android.FlurryAgent;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackFragment extends Fragment {

    /**
     * Holds the media attached so far; getMedias() supplies them to the post, and clearData swaps
     * in an empty adapter.
     */
    private MediaPagerAdapter mediaPagerAdapter;
    private EditText txtEmail;
    private Spinner spTerminal;
    private Spinner spType;
    private EditText txtDescription;
    private RecyclerView pgrMedia;

    /**
     * Replaced by a new helper on each submit that passes validation.
     */
    private WSHelper wsCreateFeedback;


    private TextView lblActionBarTitle;
    private TextView lblCancel;
    private TextView lblEdit;

    private View view;
    /**
     * Request code for the gallery pick; onActivityResult acts only on results carrying it.
     */
    public static final int PICTURE_LIBRARY = 1000;
    /**
     * Request code passed to the permission check; onRequestPermissionsResult reopens the picker
     * only for this code.
     */
    public static final int MEDIA_PERMISSION_REQUEST_CODE = 5000;
    private Button btnAddPhoto;
    /**
     * Null until the server's categories arrive; after that its last entry is the hint added in
     * onGetFeedbackCategory, which the spinner adapter hides.
     */
    private List<FeedbackCategory> listFeedbackCategory;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_feedback, container, false);

        addWidgets();

        FlurryAgent.logEvent("View [Feedback] loaded");

        // The reply arrives in PostFeedbackListener.onGetFeedbackCategory, which is where
        // setSpinnerValue first runs, so this class sets no spinner adapter before then.
        WSHelper wsHelper = new WSHelper("wsGetFeedbackCategory");
        wsHelper.getFeedbackCategory(new PostFeedbackListener(getActivity()));

        return view;
    }

    private void addWidgets() {
        txtEmail = (EditText) view.findViewById(R.id.txt_email);
        spTerminal = (Spinner) view.findViewById(R.id.sp_terminal);
        spType = (Spinner) view.findViewById(R.id.sp_type);
        txtDescription = (EditText) view.findViewById(R.id.txt_description);
        pgrMedia = (RecyclerView) view.findViewById(R.id.pgr_media);

        lblEdit = (TextView) view.findViewById(R.id.edit);
        lblActionBarTitle = (TextView) view.findViewById(R.id.lblActionBarTitle);
        lblCancel = (TextView) view.findViewById(R.id.cancel);
        // In this screen's action bar the cancel label acts as Clear and the edit label as Submit.
        lblCancel.setText(getResources().getString(R.string.clear));

        lblEdit.setVisibility(View.VISIBLE);
        lblCancel.setVisibility(View.VISIBLE);
        lblEdit.setText(getResources().getString(R.string.submit));
        lblActionBarTitle.setText(getResources().getString(R.string.new_feedback));

        lblEdit.setOnClickListener(new SaveClickedListener());

        lblCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearData();
            }
        });

        // The adapter is created only when missing, so attached media survive if the view is
        // rebuilt for the same fragment instance, because fields outlive the view.
        if (mediaPagerAdapter == null) {
            mediaPagerAdapter = new MediaPagerAdapter(getActivity());
        }

        pgrMedia.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        pgrMedia.setAdapter(mediaPagerAdapter);


        btnAddPhoto = (Button) view.findViewById(R.id.btn_attach_photo);

        btnAddPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhotoGalleryActivity();
            }
        });
    }


    /**
     * Rebuilds both spinner adapters and moves each selection to index getCount(), so calling it
     * also resets the user's choices.
     */
    private void setSpinnerValue() {
        String[] terminal = getResources().getStringArray(R.array.terminals);
        HintArrayAdapter adapter = new HintArrayAdapter(getActivity(), R.layout.spinner_item2, Arrays.asList(terminal));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spTerminal.setAdapter(adapter);
        spTerminal.setSelection(adapter.getCount());

        String[] option = getResources().getStringArray(R.array.type_of_issues);

        // The category spinner waits for the server's categories.
        if (listFeedbackCategory == null)
            return;

        HintFeedbackCategoryArrayAdapter adapter2 = new HintFeedbackCategoryArrayAdapter(getActivity(), R.layout.spinner_item2, listFeedbackCategory);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spType.setAdapter(adapter2);
        // With three categories plus the hint, the adapter reports 3, so selecting index 3 picks
        // the hidden hint entry, which getView draws as hint text.
        spType.setSelection(adapter2.getCount());
    }

    /**
     * The description is set to a preset text rather than emptied, and the new adapter drops every
     * attached media item.
     */
    private void clearData() {
        txtEmail.setText("");
        setSpinnerValue();
        txtDescription.setText(getResources().getString(R.string.pretextfeedback));

        mediaPagerAdapter = new MediaPagerAdapter(getActivity());

        pgrMedia.setAdapter(mediaPagerAdapter);
    }

    private class SaveClickedListener implements View.OnClickListener {
        // When clicked
        public void onClick(View v) {
            FlurryAgent.logEvent("Logout clicked");

            // Any terminal position above 4 is refused before the other checks run.
            if (spTerminal.getSelectedItemPosition() > 4) {
                Helpers.showSimpleDialogAlert(getActivity(), R.string.alert_invalid_terminal);
                spTerminal.requestFocus();
                return;
            }

            // The last list entry is the hint appended in onGetFeedbackCategory, so index size − 1
            // or beyond means no category was picked. If the server sent no categories, or they
            // have not arrived yet, every selection fails here.
            if (listFeedbackCategory == null || spType.getSelectedItemPosition() >= listFeedbackCategory.size() - 1) {
                Helpers.showSimpleDialogAlert(getActivity(), R.string.alert_invalid_type);
                spType.requestFocus();
                return;
            }

            // matches("") succeeds only on an empty string, so text made of spaces alone passes.
            if (txtDescription.getText().toString().matches("")) {
                Helpers.showSimpleDialogAlert(getActivity(), R.string.alert_invalid_description);
                txtDescription.requestFocus();
                return;
            }

            wsCreateFeedback = new WSHelper("wsCreateFeedback");

            try {
                // Positions 0 to 3 become terminal numbers 1 to 4 and position 4 is sent as 0; for
                // example position 2 sends 3.
                int terminal = spTerminal.getSelectedItemPosition() < 4 ? spTerminal.getSelectedItemPosition() + 1 : 0;
                // The selected item is a FeedbackCategory, and the type check above keeps it from
                // being the hint, so a server id is sent.
                wsCreateFeedback.postFeedback(new PostFeedbackListener(getActivity()),
                        txtEmail.getText().toString(),
                        terminal,
                        ((FeedbackCategory) spType.getSelectedItem()).getId(),
                        txtDescription.getText().toString(),
                        mediaPagerAdapter.getMedias(),
                        true);
            } catch (FileNotFoundException e) {
                // A FileNotFoundException from postFeedback shows a generic alert and leaves the
                // form as it is.
                Helpers.showSimpleDialogAlert(getContext(), R.string.alert_error);
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns without opening the picker when the check reports false; onRequestPermissionsResult
     * calls this method again when the answer counts as granted.
     */
    private void showPhotoGalleryActivity() {
        // Check permission
        if (!PermissionUtils
                .checkAndRequestStoragePermission(getActivity(), this,
                        MEDIA_PERMISSION_REQUEST_CODE)) {
            return;
        }
        Intent pickPhotoParamsIntent =
                new Intent(Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickPhotoParamsIntent.setType("image/*");
        startActivityForResult(pickPhotoParamsIntent, PICTURE_LIBRARY);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for every request code.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == PICTURE_LIBRARY) {
            // Each checkNotNull failure throws NullPointerException, caught below together with
            // IOException, so a missing result, URI or scaled file adds no media and only prints a
            // trace.
            try {

                // Gallery
                Preconditions.checkNotNull(data, " Result data is null");
                Uri returnUri = data.getData();
                Preconditions.checkNotNull(returnUri, "URI is null");
                File file = new File(Helpers.getPath(getContext(), returnUri));
                Preconditions.checkNotNull(file, "{@File file} Image file is null");
                Media media = new Media();

                media.setCaption("");
                // The pick counts as video when the URI text contains "video" or the path ends in
                // .mp4 in any letter case; anything else is handled as an image.
                if (returnUri.toString().contains("video") || file.getAbsolutePath().toLowerCase().endsWith(".mp4")) {
                    // Video
                    media.setFileUrl(file.getAbsolutePath());
                    media.setThumbnailUrl(Helpers.getVdoThumbnail(file, getContext()));
                    // Type 1 marks video and type 0 marks an image.
                    media.setType(1);
                    media.setFile_size(file.length());
                } else {
                    // Image
                    File scaleFile = Helpers.saveScaledRotatedImg(file);
                    Preconditions.checkNotNull(scaleFile, "@{File scaleFile} is null");
                    // The scaled, rotated copy serves as both file and thumbnail, and its size
                    // rather than the original's is recorded.
                    media.setFileUrl(scaleFile.getAbsolutePath());
                    media.setThumbnailUrl(scaleFile.getAbsolutePath());
                    media.setFile_size(scaleFile.length());
                    media.setType(0);
                }
                mediaPagerAdapter.addMedia(media);
            } catch (IOException | NullPointerException npe) {
                npe.printStackTrace();
            } catch (OutOfMemoryError e) {
                // An OutOfMemoryError during thumbnail or scaling work is caught and reported with
                // an alert.
                Helpers.showSimpleDialogAlert(getContext(), getResources().getString(R.string.error_insufficient_storage));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == MEDIA_PERMISSION_REQUEST_CODE) {
            // Starts true and is cleared only by a denied WRITE_EXTERNAL_STORAGE or CAMERA entry;
            // other permissions are ignored, and an empty result array counts as granted and
            // reopens the picker.
            boolean granted = true;
            for (int i = 0; i < grantResults.length; i++) {
                String permission = permissions[i];
                switch (permission) {
                    case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                        if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                            granted = false;
                        }
                        break;
                    case Manifest.permission.CAMERA:
                        if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                            granted = false;
                        }
                        break;
                }
            }
            if (granted) {
                showPhotoGalleryActivity();
            } else {
                ToastUtils.showToast(getContext(), getResources().getString(R.string.access_media_permission_required));
            }
        }
    }

    /**
     * Serves both the category request made in onCreateView and the submit; each callback updates
     * this fragment's fields and views.
     */
    private class PostFeedbackListener extends WSListener {

        public PostFeedbackListener(Context c) {
            super(c);
        }

        @Override
        public void onPostFeedBack(JSONArray jsonp) {
            try {
                String status = jsonp.getJSONObject(0).getString("status");
                // Any status other than "ok" is shown to the user as the message text and the form
                // is kept.
                if (status.equals("ok")) {
                    Helpers.showSimpleDialogAlert(getContext(), getString(R.string.feedback_success));
                    clearData();
                } else {
                    Helpers.showSimpleDialogAlert(getContext(), status);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Errors are shown only when the last call's name contains "feedback"; all others are
         * dropped without notice.
         */
        @Override
        public void onWSError(String error, String lastWS) {
            //双重确认
            if (lastWS.contains("feedback")) {
                Helpers.showSimpleDialogAlert(getContext(), error);
            }
        }

        @Override
        public void onGetFeedbackCategory(JSONArray jsonp) {
            Log.i("feedbackCategory", jsonp.toString());
            // A new list replaces any earlier one, and entries whose id or name fail to parse are
            // skipped.
            listFeedbackCategory = new ArrayList<>();
            for (int i = 0; i < jsonp.length(); i++) {
                JSONObject jsonObject = jsonp.optJSONObject(i);
                try {
                    listFeedbackCategory.add(new FeedbackCategory(jsonObject.getInt("id"), jsonObject.getString("name")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The hint goes last with id 0; the adapter's getCount hides it and the submit check
            // treats its index as no choice.
            listFeedbackCategory.add(new FeedbackCategory(0, getString(R.string.select_type)));
            // Only now can the type spinner be filled, since setSpinnerValue returns early while
            // the list is null.
            setSpinnerValue();
        }
    }

    /**
     * Pairs a server category id with its display name; the type spinner's selected item is cast
     * to this type on submit.
     */
    public class FeedbackCategory {
        private int id;
        private String name;

        public FeedbackCategory(int id, String name) {
            setId(id);
            setName(name);
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * Treats the last list entry as a hint: it is left out of the count, shown as hint text when
     * selected, and never listed in the dropdown.
     */
    private class HintFeedbackCategoryArrayAdapter extends ArrayAdapter {
        public HintFeedbackCategoryArrayAdapter(Context context, int resource, List objects) {
            super(context, resource, objects);
        }

        @Override
        public int getCount() {
            // don't display last item. It is used as hint.
            int count = super.getCount();
            return count - 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // set Hint to the last element of your list
            View view = super.getView(position, convertView, parent);
            ((TextView) view.findViewById(R.id.text1)).setText(((FeedbackCategory) getItem(position)).getName());
            // getCount() is size − 1, which is the hint's index, so this branch runs only when the
            // hint is the selected item.
            if (position == getCount()) {
                ((TextView) view.findViewById(R.id.text1)).setText("");
                ((TextView) view.findViewById(R.id.text1)).setHint(((FeedbackCategory) getItem(getCount())).getName());
            }
            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Rows come from super.getView, so the dropdown uses the layout given to the
            // constructor rather than the one set through setDropDownViewResource.
            View view = super.getView(position, convertView, parent);
            ((TextView) view.findViewById(R.id.text1)).setText(((FeedbackCategory) getItem(position)).getName());
            return view;
        }
    }
}

/*
 * Settings screen for the widget. It shows the saved picture folder and interval, lets the user
 * pick a folder through the system document-tree picker, and stores the interval chosen in a
 * spinner. Both values go into the C.PREFERENCES file, where the widget provider reads them on
 * each update broadcast. The folder is saved as a plain file-system path built from the returned
 * tree URI, and the interval is saved in milliseconds. Storage read permission is requested after
 * a folder is picked, and the code does not wait for the answer.
 */
package jp.evrador.photowidget;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;

public class MainActivity extends AppCompatActivity {
    private TextView mFolderText;
    private TextView mIntervalText;
    private Button mButton;
    private Spinner mSpinner;
    /**
     * The label order fixes the spinner positions, and both onCreate and the listener match on
     * these exact strings to convert between labels and milliseconds.
     */
    private String[] mSpinnerItems = {C.ONE_MINUTE, C.TWO_MINUTE, C.THREE_MINUTE};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // テキスト
        mFolderText = findViewById(R.id.text_folder);
        mIntervalText = findViewById(R.id.text_interval);

        // 前回値の取得
        SharedPreferences sp = getSharedPreferences(C.PREFERENCES, Context.MODE_PRIVATE);
        // A missing key defaults to one minute, and any stored value other than two or three
        // minutes is also shown as one minute.
        int interval = sp.getInt(C.INTERVAL, C.ONE_MINUTE_LONG);
        String intervalString = null;
        if (interval == C.THREE_MINUTES_LONG){
            intervalString = C.THREE_MINUTE;
        } else if (interval == C.TWO_MINUTES_LONG){
            intervalString = C.TWO_MINUTE;
        } else {
            intervalString = C.ONE_MINUTE;
        }
        String folderTextString = sp.getString(C.FOLDER, null);
        // A null folder means no picker result has been saved yet, and the widget shows its
        // configuration hint in that case.
        if (folderTextString == null){
            folderTextString = "Not selected";
        }
        mFolderText.setText("Picture Folder: " + folderTextString);
        mIntervalText.setText("Interval: " + intervalString);

        // フォルダ選択画面を開く
        mButton = findViewById(R.id.button);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                // The literal 2 is the request code that onActivityResult checks. It differs from
                // C.REQUEST_CODE_PERMISSION, which the permission request uses.
                startActivityForResult(intent, 2);
            }
        });

        mSpinner = findViewById(R.id.spinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item ,mSpinnerItems);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(adapter);
        // Starts on the saved item, so its first selection keeps the saved interval.
        mSpinner.setSelection(Arrays.asList(mSpinnerItems).indexOf(intervalString));
        // The spinner also calls this once after layout for the initial selection, so opening the
        // screen writes the same stored interval again.
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String item = (String)parent.getSelectedItem();
                SharedPreferences sp = getSharedPreferences(C.PREFERENCES, Context.MODE_PRIVATE);
                // Editor オブジェクトの取得
                SharedPreferences.Editor editor = sp.edit();

                // The label is mapped back to milliseconds here, and any label outside the three
                // falls back to one minute.
                if (item.equals(C.ONE_MINUTE)){
                    editor.putInt(C.INTERVAL, C.ONE_MINUTE_LONG);
                    mIntervalText.setText("Interval: " + C.ONE_MINUTE);
                } else if (item.equals(C.TWO_MINUTE)){
                    editor.putInt(C.INTERVAL, C.TWO_MINUTES_LONG);
                    mIntervalText.setText("Interval: " + C.TWO_MINUTE);
                } else if (item.equals(C.THREE_MINUTE)){
                    editor.putInt(C.INTERVAL, C.THREE_MINUTES_LONG);
                    mIntervalText.setText("Interval: " + C.THREE_MINUTE);
                } else {
                    editor.putInt(C.INTERVAL, C.ONE_MINUTE_LONG);
                    mIntervalText.setText("Interval: " + C.ONE_MINUTE);
                }

                // apply writes asynchronously. A running alarm keeps its old period until the
                // provider reads the value again and reschedules.
                editor.apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    // フォルデ選択結果の処理
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // data can be null, for example when the picker is cancelled. Below this point it is read
        // only inside the RESULT_OK branch.
        if (data != null) {
            Util.log("Uri: " +  data.getData());
        }

        if (resultCode == RESULT_OK) {
            if (requestCode == 2) {
                // requestStoragePermission only starts an asynchronous request, so the lines below
                // run straight away whatever the user answers.
                if (PermissionChecker.checkSelfPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PermissionChecker.PERMISSION_GRANTED){
                    // 許可が降りていない場合の処理
                    requestStoragePermission();
                }

                Util.log("checkSelfPermission: " + "GRANTED");
                Toast.makeText(this, "Permission is granted!", Toast.LENGTH_LONG).show();

                Uri uriTree = data.getData();
                Util.log("path: " + uriTree.getPath());

                // A tree URI path such as /tree/primary:DCIM/Camera splits into ["/tree/primary",
                // "DCIM/Camera"], so the folder becomes the external storage directory plus
                // /DCIM/Camera. With no colon the folder is the storage root, and only the segment
                // between the first and second colon is kept.
                String[] split = uriTree.getPath().split(":");
                String pictureFolder = Environment.getExternalStorageDirectory() + "/";
                if (split.length>1) {
                    pictureFolder = pictureFolder + split[1];
                }
                Util.log("path: " + pictureFolder);

                // SharedPreferences
                SharedPreferences sp = getSharedPreferences(C.PREFERENCES, Context.MODE_PRIVATE);
                // Editor オブジェクトの取得
                SharedPreferences.Editor editor = sp.edit();
                // The value is stored as an absolute file path, which the provider passes straight
                // to File.listFiles.
                editor.putString(C.FOLDER, pictureFolder);
                editor.apply();

                mFolderText.setText("Picture Folder: " + pictureFolder);
            }
        }
    }

    // 権限リクエストの本体
    private void requestStoragePermission(){
        // 以前に権限を許可しないのチェックボックスにチェックを入れているか調べる。
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)){
            // This is true when the user denied the permission earlier and the system suggests
            // showing an explanation. In that case the request is made only after OK is pressed in
            // the dialog.
            Util.log("shouldShowRequestPermissionRationale:" + "追加説明");
            // ユーザーへ追加の説明など
            new AlertDialog.Builder(this)
                    .setTitle("Caution!")
                    .setMessage("If you want to use this app, you must grant permission!")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(MainActivity.this,
                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                    C.REQUEST_CODE_PERMISSION);
                        }
                    }).create().show();
        } else {
            // 権限をリクエスト
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    C.REQUEST_CODE_PERMISSION);
        }
    }

}

/*
 * Lists the saved alarm-host users from the database and lets the user open one, rename or delete
 * it, or add a new one. The list is reloaded on every resume. Tapping an entry makes it the
 * current user in Bluetooth mode and opens MainActivity, but only when getOnBluetoothAdapter
 * reports Bluetooth usable. Adding goes through SettingPhoneActivity, and MainActivity opens only
 * if that screen returns RESULT_OK. Bluetooth on and off changes are shown as toasts.
 */
package com.evlafen.secureas.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evlafen.secureas.BaseActivity;
import com.evlafen.secureas.R;
import com.evlafen.secureas.adapter.UserAdapter;
import com.evlafen.secureas.db.DBHandler;
import com.evlafen.secureas.model.APIMode;
import com.evlafen.secureas.model.User;
import com.evlafen.secureas.tool.ToastHandler;
import com.evlafen.secureas.widget.ClearEditText;

import java.util.List;

public class AddAlarmHostActivity extends BaseActivity implements View.OnClickListener, BaseActivity.BleChangeListener {
    private static final int REQUEST_CODE_SETTING_PHONE = 1000;

    private ListView listView;
    private List<User> users;
    private UserAdapter adapter;
    private ClearEditText nameEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_alarm_host);

        // Registering a listener also lets BaseActivity show its Bluetooth-off dialog when the
        // adapter turns off.
        setBleChangeListener(this);

        listView = findViewById(R.id.add_alarm_host_listView);
        findViewById(R.id.add_alarm_host_btn).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here keeps the list in step with the database each time this screen returns to
        // the foreground.
        initView();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.add_alarm_host_btn) {
            startActivityForResult(new Intent(this, SettingPhoneActivity.class), REQUEST_CODE_SETTING_PHONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SETTING_PHONE && resultCode == RESULT_OK) {
            startActivity(new Intent(this, MainActivity.class));
        }
    }

    @Override
    public void bleStateOn() {
        ToastHandler.show(this, R.string.ble_on);
    }

    @Override
    public void bleStateOff() {
        ToastHandler.show(this, R.string.ble_off);
    }

    private void initView() {
        // The users field is replaced on every reload, and the listeners below read the field
        // rather than a captured list, so positions index the newest list.
        users = DBHandler.getInstance(this).getUsers();
        // Adapter and listeners are set up only on the first call; later calls just hand the fresh
        // list to the adapter.
        if (adapter == null) {
            adapter = new UserAdapter(this, users);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // A null adapter means Bluetooth is unusable or off, and the base class has
                    // already shown a toast or dialog, so nothing else happens.
                    if (getOnBluetoothAdapter() != null) {
                        app.setCurrentUser(users.get(i));
                        app.setApiMode(APIMode.BT);
                        startActivity(new Intent(AddAlarmHostActivity.this, MainActivity.class));
                    }
                }
            });
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                    showOperateDialog(i);
                    // Returning true consumes the long press so a normal click is not also
                    // delivered.
                    return true;
                }
            });
        } else {
            adapter.refresh(users);
        }
    }

    /**
     * 显示列表项操作的弹窗
     */
    private void showOperateDialog(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(R.array.user_item_operate, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Choice 0 renames and choice 1 deletes, following the order of
                // R.array.user_item_operate; after a delete the list is reloaded so positions
                // shift to match.
                if (i == 0) {
                    showEditNameDialog(position);
                } else if (i == 1) {
                    DBHandler.getInstance(AddAlarmHostActivity.this).deleteUser(users.get(position).getId());
                    initView();
                }
            }
        });
        builder.create().show();
    }

    /**
     * 显示修改列表项名字的弹窗
     */
    private void showEditNameDialog(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.name);

        View view = getLayoutInflater().inflate(R.layout.dialog_edit_name_layout, null);
        builder.setView(view);
        // The field is replaced for each dialog, so the confirm handler reads the text box of the
        // dialog currently open.
        nameEditText = view.findViewById(R.id.dialog_edit_name_edtTxt);

        builder.setNegativeButton(R.string.cancel, null);

        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String name = nameEditText.getText().toString();
                // An empty name is ignored and the dialog simply closes without saving.
                if (!TextUtils.isEmpty(name)) {
                    DBHandler.getInstance(AddAlarmHostActivity.this).editUserName(users.get(position).getId(), name);
                    initView();
                }
            }
        });

        builder.create().show();
    }
}

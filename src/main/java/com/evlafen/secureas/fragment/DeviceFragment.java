package com.evlafen.secureas.fragment;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.evlafen.secureas.Constants;
import com.evlafen.secureas.R;
import com.evlafen.secureas.activity.SensorSettingActivity;
import com.evlafen.secureas.adapter.SensorAdapter;
import com.evlafen.secureas.model.API;
import com.evlafen.secureas.model.APIMode;
import com.evlafen.secureas.model.CMD;
import com.evlafen.secureas.model.Sensor;
import com.evlafen.secureas.util.DataUtil;
import com.evlafen.secureas.widget.LazyLoadFragment;
import com.evlafen.secureas.widget.ListViewSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the alarm host's sensors by area, gathered through a chain of Bluetooth requests. lazyLoad
 * binds the views and, if the app reports a connection, starts a refresh that sends
 * get_sensor_list. onSuccess splits that reply into area codes, builds a fresh sensor list and
 * adapter, and requests get_sensor_info for the first area. Each getSensorInfoSuccess adds one
 * Sensor and requests the next area, so replies are expected in request order and the fields
 * areaStrings and index carry the walk between calls. refresh renames sensors that are already
 * listed.
 */
public class DeviceFragment extends LazyLoadFragment implements SwipeRefreshLayout.OnRefreshListener {

    private ListViewSwipeRefreshLayout swipeRefreshLayout;
    private TextView emptyTextView;
    private ListView listView;

    private SensorAdapter adapter;
    private List<Sensor> sensors;

    /**
     * Area codes from the latest list reply, in reply order; sensor details are requested in this
     * same order.
     */
    private List<String> areaStrings;

    /**
     * Position in areaStrings of the area whose info was last requested.
     */
    private int index;

    private static final int REQUEST_CODE_SENSOR_SETTING = 1000;

    @Override
    protected int setContentView() {
        return R.layout.fragment_device;
    }

    @Override
    protected void lazyLoad() {
        swipeRefreshLayout = (ListViewSwipeRefreshLayout) findViewById(R.id.device_swipeRefreshLayout);
        emptyTextView = (TextView) findViewById(R.id.device_empty_txt);
        listView = (ListView) findViewById(R.id.device_listView);

        swipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.swipe_refresh_bg);
        swipeRefreshLayout.setColorSchemeResources(R.color.swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(this);

        // With no connection nothing is requested and the spinner never starts, so the user must
        // pull to refresh.
        if (app.isConnect()) {
            onLoad();
        }
    }

    @Override
    protected void stopLoad() {
        super.stopLoad();
    }

    @Override
    public void onRefresh() {
        // Always sent over Bluetooth, whatever API mode the app is set to.
        app.requestAPI(new API(CMD.get_sensor_list, "1"), APIMode.BT);
    }

    public void onLoad() {
        // The spinner stays on until onSuccess or onFail clears it.
        swipeRefreshLayout.setRefreshing(true);
        onRefresh();
    }

    public void onSuccess(String result) {
        swipeRefreshLayout.setRefreshing(false);

        // The payload after the two-character prefix is a run of two-character area codes
        String area = result.substring(2);
        // An empty or odd-length payload leaves areaStrings as it was, so the previous reply's
        // areas are shown again. For example, a payload of "0102" gives size 2 and the areas "01"
        // and "02".
        if (!TextUtils.isEmpty(area) && area.length() % 2 == 0) {
            if (areaStrings == null) {
                areaStrings = new ArrayList<String>();
            } else {
                areaStrings.clear();
            }
            int size = area.length() / 2;
            for (int i = 0; i < size; i++) {
                areaStrings.add(area.substring(i * 2, i * 2 + 2));
            }
        }

        if (areaStrings == null || areaStrings.size() == 0) {
            emptyTextView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            emptyTextView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);

            // A new list and adapter on each reply drop the sensors from the previous load before
            // details are fetched again.
            sensors = new ArrayList<>();
            adapter = new SensorAdapter(getActivity(), sensors);
            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent = new Intent(getActivity(), SensorSettingActivity.class);
                    // Reads sensors when the row is clicked; row positions match because the
                    // adapter was built over this same list.
                    intent.putExtra(Constants.extra_sensor_area, sensors.get(position).getArea());
                    startActivityForResult(intent, REQUEST_CODE_SENSOR_SETTING);
                }
            });

            // Sensor details are requested one area at a time; the next request follows each reply
            index = 0;
            app.requestAPI(new API(CMD.get_sensor_info, areaStrings.get(index)), APIMode.BT);
        }
    }

    public void onFail() {
        swipeRefreshLayout.setRefreshing(false);
    }

    public void getSensorInfoSuccess(String result) {
        // The reply is laid out as two prefix characters, a two-character area, a one-digit type,
        // a one-character enable flag, and the encoded name from index 6 on. A non-digit at index
        // 4 makes parseInt throw.
        String area = result.substring(2, 4);
        int type = Integer.parseInt(result.substring(4, 5));
        String isEnableString = result.substring(5, 6);
        String zoneName = result.substring(6);

        zoneName = DataUtil.unicodeToAscii(zoneName);

        Sensor sensor = new Sensor(area, isEnableString, type, zoneName);
        // Depends on onSuccess having created sensors and adapter earlier; they are null until
        // then.
        sensors.add(sensor);

        adapter.refresh(sensors);

        index++;
        // With two areas, the reply for the second one raises index to 2, which equals size, so
        // the chain stops.
        if (index < areaStrings.size()) {
            app.requestAPI(new API(CMD.get_sensor_info, areaStrings.get(index)), APIMode.BT);
        }
    }

    public void refresh(String area, String name) {
        // Before the first list reply, sensors is null and nothing happens. Otherwise every sensor
        // whose area matches, ignoring case, gets the new name.
        if (sensors != null && sensors.size() > 0) {
            for (int i = 0; i < sensors.size(); i++) {
                if (sensors.get(i).getArea().equalsIgnoreCase(area)) {
                    sensors.get(i).setName(name);
                }
            }
            adapter.refresh(sensors);
        }
    }
}

/*
 * Builds one ViewPager page per driver. instantiateItem inflates a card, fills it from the driver
 * at that position, adds it to the container and returns the card itself as the page key.
 * isViewFromObject matches that key by identity, and destroyItem removes it. The order type
 * decides whether the car or the driver is shown. The click handler reads the login flag from the
 * "em" preferences when the card is tapped, not when it is built.
 */
package com.taltanix.daijia.consumer.tcyjclient.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltanix.daijia.consumer.tcyjclient.R;
import com.taltanix.daijia.consumer.tcyjclient.data.Driver;
import com.taltanix.daijia.consumer.tcyjclient.utils.StringUtils;
import com.taltanix.daijia.consumer.tcyjclient.view.activity.LoginActivity;
import com.taltanix.daijia.consumer.tcyjclient.view.activity.TheDriverDetailActivity;

import java.util.ArrayList;
import java.util.List;

import org.droidparts.net.image.ImageFetcher;

/**
 * The cards of the free drivers near a tapped marker, one page each. A card tap opens the
 * driver's detail when logged in, else the login screen, as the list rows do. The adapter keeps
 * its own copy of the drivers, so the caller may refill its list while the cards are shown.
 */
public class GetViewAdapter extends PagerAdapter {

    private final Context context;
    private final List<Driver> drivers;
    private final String orderType;
    private final ImageFetcher imageFetcher;

    public GetViewAdapter(Context context, List<Driver> drivers, String orderType) {
        this.context = context;
        // Only the list is copied; the Driver objects are still shared with the caller.
        this.drivers = new ArrayList<Driver>(drivers);
        this.orderType = orderType;
        this.imageFetcher = new ImageFetcher(context);
    }

    @Override
    public int getCount() {
        return drivers.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final Driver driver = drivers.get(position);
        View card = LayoutInflater.from(context).inflate(R.layout.item_near_driver, container, false);
        TextView name = (TextView) card.findViewById(R.id.near_name);
        TextView number = (TextView) card.findViewById(R.id.near_number);
        ImageView photo = (ImageView) card.findViewById(R.id.near_driver_photo);
        String photoUrl;
        // orderType must not be null, as equals is called on it. Any value other than the 专车 text
        // shows the driver's name, user name and head picture.
        if (orderType.equals("我要专车")) {
            name.setText(driver.carName);
            // Cleared, so a car card shows no bracketed user name.
            number.setText("");
            photoUrl = driver.carPhoto;
        } else {
            name.setText(driver.driverName);
            number.setText("(" + driver.driverUserName + ")");
            photoUrl = driver.driverHead;
        }
        ((TextView) card.findViewById(R.id.near_driver_message)).setText("代驾:" + driver.driverTimes + "次    驾龄:"
                + driver.driverJialing + "    距离:" + driver.driverDistance);
        ((TextView) card.findViewById(R.id.near_state)).setText("空闲中");
        // The placeholder goes in first, so the card shows it until the fetch finishes, or for
        // good when the address is blank.
        photo.setImageResource(R.drawable.driver_photo);
        if (!StringUtils.isBlank(photoUrl)) {
            imageFetcher.attachImage(photoUrl, photo);
        }
        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Read on each tap, so a login made after the cards were built takes effect
                // without rebuilding them.
                if (context.getSharedPreferences("em", Context.MODE_PRIVATE).getBoolean("login", false)) {
                    intent.setClass(context, TheDriverDetailActivity.class);
                    // Driver is Serializable, which lets the whole object travel as an extra.
                    intent.putExtra("driver", driver);
                    intent.putExtra("order_type", orderType);
                } else {
                    intent.setClass(context, LoginActivity.class);
                }
                context.startActivity(intent);
            }
        });
        // The pager needs instantiateItem to add the view itself; a card returned without being
        // added would leave the page empty.
        container.addView(card);
        return card;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}

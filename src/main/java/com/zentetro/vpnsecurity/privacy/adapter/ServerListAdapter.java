/*
 * Lists the servers the VpnAgent holds for one ServerType, always behind an auto-select entry at
 * position 0. reload rebuilds the list from the agent and notifies the view, and getView draws
 * either the auto-select label or a server's country name and delay.
 */
package com.zentetro.vpnsecurity.privacy.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import co.allconnected.lib.VpnAgent;
import co.allconnected.lib.model.ServerType;
import co.allconnected.lib.model.VpnServer;

import free.usavpn.unblock.proxy.vpn.master.freevpn.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The VpnAgent's servers of one type, after an auto-select item (a VpnServer of type 2).
 */
public class ServerListAdapter extends BaseAdapter {
    private final Context context;
    private final ServerType serverType;
    /**
     * Position 0 is always the auto-select entry; real servers follow in the order the agent
     * returns them.
     */
    private final List<VpnServer> servers = new ArrayList<>();

    public ServerListAdapter(Context context, ServerType serverType) {
        this.context = context;
        this.serverType = serverType;
        reload();
    }

    public void reload() {
        // Cleared first so a reload never keeps old servers; a new auto-select entry is built each
        // time.
        servers.clear();
        VpnServer autoSelect = new VpnServer();
        autoSelect.type = 2;
        servers.add(autoSelect);
        servers.addAll(VpnAgent.getInstance(context).getServers(serverType));
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return servers.size();
    }

    @Override
    public Object getItem(int position) {
        return servers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so the same server can get another id after a reload.
        return position;
    }

    /**
     * The auto-select item alone counts as empty, so the empty view shows and no banner is placed.
     */
    @Override
    public boolean isEmpty() {
        return servers.size() <= 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_server_item, parent, false);
        }
        TextView countryText = convertView.findViewById(R.id.countryText);
        TextView delayText = convertView.findViewById(R.id.delayText);

        VpnServer server = servers.get(position);
        if (server.type == 2) {
            countryText.setText(R.string.server_auto_select);
            // Cleared because rows are recycled: a reused server row would otherwise keep showing
            // its delay.
            delayText.setText(null);
        } else {
            // flag is taken as a region code, so "US" gives that country's name in the device's
            // language, such as "United States".
            countryText.setText(new Locale("", server.flag).getDisplayCountry());
            // A negative delay shows the no-delay text; zero or more fills the server_delay
            // format, so 120 shows that format with 120.
            delayText.setText(server.delay < 0 ? context.getString(R.string.server_no_delay)
                    : context.getString(R.string.server_delay, server.delay));
        }
        return convertView;
    }
}

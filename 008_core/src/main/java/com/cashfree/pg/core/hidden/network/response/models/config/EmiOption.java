package com.cashfree.pg.core.hidden.network.response.models.config;

import com.cashfree.pg.core.hidden.network.response.ISerializable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One EMI bank. The nick is its key and the name its display name; the schemes keep the server's
 * order, which the UI indexes by plan row.
 */
public class EmiOption implements ISerializable {

    private String nick;
    private String name;
    private final List<Scheme> schemes = new ArrayList<>();

    @Override
    public void fromJSONObject(JSONObject jsonObject) {
        nick = jsonObject.optString("nick");
        name = jsonObject.optString("name");
        JSONArray array = jsonObject.optJSONArray("schemes");
        for (int i = 0; array != null && i < array.length(); i++) {
            Scheme scheme = new Scheme();
            scheme.fromJSONObject(array.optJSONObject(i));
            schemes.add(scheme);
        }
    }

    public List<Scheme> getSchemes() {
        return schemes;
    }

    public String getNick() {
        return nick;
    }

    public String getName() {
        return name;
    }
}

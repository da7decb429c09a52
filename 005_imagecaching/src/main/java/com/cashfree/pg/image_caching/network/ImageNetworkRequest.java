/*
 * Configures a GET request that runs on the caller's executor and can be started with just a URL.
 */
package com.cashfree.pg.image_caching.network;

import com.cashfree.pg.network.ContentType;
import com.cashfree.pg.network.GETApi;
import com.cashfree.pg.network.NetworkRequest;

import java.util.concurrent.ExecutorService;

public class ImageNetworkRequest extends NetworkRequest {

    public ImageNetworkRequest(String identifier, ExecutorService executorService) {
        // Every instance uses JSON content type and a new GETApi; only the identifier and executor
        // come from the caller.
        super(identifier, ContentType.APPLICATION_JSON, new GETApi(), executorService);
    }

    @Override
    public String getDescription() {
        return "ImageNetworkRequest";
    }

    public void execute(String url){
        // Passes null as the second argument of the inherited execute.
        execute(url, null);
    }

}

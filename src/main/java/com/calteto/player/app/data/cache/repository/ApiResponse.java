package com.calteto.player.app.data.cache.repository;

import java.util.ArrayList;

/**
 * The JSON shape of the bundled assets and of the radio API: {"status": 200, "msg": "", "data": [...]}.
 */
public class ApiResponse<T> {
    private int status;
    private String msg;
    private ArrayList<T> data;

    public ApiResponse(int status, String msg) {
        this.status = status;
        this.msg = msg;
    }

    public boolean isSuccess() {
        return status == 200;
    }

    public ArrayList<T> getData() {
        return data;
    }

    public void setData(ArrayList<T> data) {
        this.data = data;
    }
}

/*
 * The common envelope that Gson fills from every API response: a status code, a message and a
 * free-form JSON payload.
 */
package com.velvora.sssvideo.utils;

import com.google.gson.JsonElement;

public class ApiBaseModel
{
    public int code = 0;
    public String message = "";
    public JsonElement data;
}

// Stand-in for the VK SDK's VKAccessToken: the token and user id the sign-in screen returned.
package com.vk.sdk;

public class VKAccessToken {
    public String accessToken;
    public String email;
    public String userId;
    public boolean httpsRequired;
    public String secret;
    public long created;
    public int expiresIn;
}

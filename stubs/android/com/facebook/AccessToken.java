// Stand-in for the Facebook SDK's access token: a value that is only handed on.
package com.facebook;

public class AccessToken {
}

/*
 * Plain holder for an access key, a secret key and a session token.
 */
package com.belvomex.hubapp.auth;

public class S3UploadKeys {
    public String awsAccessKey;
    public String awsSecretKey;
    public String sessionToken;
}

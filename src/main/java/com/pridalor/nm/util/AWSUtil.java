package com.pridalor.nm.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.internal.StaticCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.pridalor.nm.model.Constants;
import com.pridalor.nm.model.Globals;

/**
 * One S3 client and one TransferUtility for the media bucket (Globals.BUCKET_NAME), shared by the
 * selfie upload/delete, PDF and Instagram downloads.
 *
 * Normally the client talks to Amazon S3 in the bucket's region with Cognito identity-pool
 * credentials. When the system property "nm.s3" holds an endpoint URL (e.g.
 * "http://127.0.0.1:8081"), the client talks to that object store instead, with path-style
 * addresses (endpoint/bucket/key) and fixed credentials, since there is no identity pool to ask.
 */
public class AWSUtil {
    private static final String S3_ENDPOINT_PROPERTY = "nm.s3";
    private static final String LOCAL_ACCESS_KEY = "nm-local";
    private static final String LOCAL_SECRET_KEY = "nm-local-secret";

    private static AmazonS3Client s3Client;
    private static String s3ClientKey;
    private static TransferUtility transferUtility;
    private static String transferUtilityKey;
    private static CognitoCachingCredentialsProvider credentialsProvider;

    /**
     * The client is rebuilt only when the endpoint setting or the bucket region changes.
     */
    public static synchronized AmazonS3 getAmazonS3Client(Context context) {
        String endpoint = getEndpoint();
        String region = getPreference(context, Constants.BUCKET_REGION_KEY, Constants.BUCKET_REGION);
        String key = endpoint + "|" + region;

        if (s3Client == null || !key.equals(s3ClientKey)) {
            AmazonS3Client client;
            if (endpoint != null) {
                AWSCredentialsProvider provider = new StaticCredentialsProvider(new BasicAWSCredentials(LOCAL_ACCESS_KEY, LOCAL_SECRET_KEY));
                // Signature version 2 sends uploads as plain bodies; the version 4 signer would
                // wrap them in aws-chunked frames.
                ClientConfiguration configuration = new ClientConfiguration();
                configuration.setSignerOverride("S3SignerType");
                client = new AmazonS3Client(provider, toRegion(region), configuration);
                client.setEndpoint(endpoint);
                client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
            } else {
                client = new AmazonS3Client(getCredentialsProvider(context), toRegion(region));
            }
            s3Client = client;
            s3ClientKey = key;
            transferUtility = null;
        }
        return s3Client;
    }

    /**
     * Uploads without a bucket name go to Globals.BUCKET_NAME; a change of that name builds a new
     * utility.
     */
    public static synchronized TransferUtility getTransferUtility(Context context) {
        AmazonS3 client = getAmazonS3Client(context);
        String bucket = Globals.BUCKET_NAME != null ? Globals.BUCKET_NAME : Constants.BUCKET_NAME;

        if (transferUtility == null || !bucket.equals(transferUtilityKey)) {
            transferUtility = TransferUtility.builder()
                    .context(context.getApplicationContext())
                    .s3Client(client)
                    .defaultBucket(bucket)
                    .build();
            transferUtilityKey = bucket;
        }
        return transferUtility;
    }

    /**
     * Where the bucket's objects are read by URL: https://<bucket>.s3.amazonaws.com/, or
     * <endpoint>/<bucket>/ when the "nm.s3" setting names another object store.
     */
    public static String getBucketUrl() {
        String bucket = Globals.BUCKET_NAME != null ? Globals.BUCKET_NAME : Constants.BUCKET_NAME;
        String endpoint = getEndpoint();
        if (endpoint != null) {
            return endpoint.replaceAll("/+$", "") + "/" + bucket + "/";
        }
        return "https://" + bucket + ".s3.amazonaws.com/";
    }

    private static String getEndpoint() {
        String endpoint = System.getProperty(S3_ENDPOINT_PROPERTY);
        if (endpoint == null || endpoint.trim().isEmpty()) {
            return null;
        }
        return endpoint.trim();
    }

    /**
     * Unauthenticated Cognito identities; pool and region may be overridden in the preferences.
     */
    private static CognitoCachingCredentialsProvider getCredentialsProvider(Context context) {
        if (credentialsProvider == null) {
            String poolId = getPreference(context, Constants.COGNITO_POOL_ID_KEY, Constants.COGNITO_POOL_ID);
            String poolRegion = getPreference(context, Constants.COGNITO_POOL_REGION_KEY, Constants.COGNITO_POOL_REGION);
            credentialsProvider = new CognitoCachingCredentialsProvider(context.getApplicationContext(), poolId, toRegions(poolRegion));
        }
        return credentialsProvider;
    }

    private static String getPreference(Context context, String key, String defaultValue) {
        try {
            SharedPreferences settings = context.getSharedPreferences(Constants.SharedPreferencesName, Context.MODE_PRIVATE);
            String value = settings.getString(key, null);
            if (value != null && !value.isEmpty()) {
                return value;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    private static Regions toRegions(String name) {
        try {
            return Regions.fromName(name);
        } catch (Exception e) {
            return Regions.US_EAST_1;
        }
    }

    private static Region toRegion(String name) {
        return Region.getRegion(toRegions(name));
    }
}

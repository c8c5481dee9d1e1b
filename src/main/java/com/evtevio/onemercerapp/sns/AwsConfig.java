/*
 * Holds the single AWS region shared by the SNS client and Cognito credentials.
 */
package com.evtevio.onemercerapp.sns;

import com.amazonaws.regions.Regions;

public class AwsConfig {

    public static final Regions SNS_REGION = Regions.US_EAST_1;
}

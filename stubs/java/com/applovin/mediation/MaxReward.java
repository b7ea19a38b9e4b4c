// Stand-in for the AppLovin SDK (an ad service, not served here): the members the project calls.
package com.applovin.mediation;

public interface MaxReward {
}

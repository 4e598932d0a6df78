// Stand-in for the Adjust SDK (AdjustAttribution); no attribution service makes one.
package com.adjust.sdk;

public class AdjustAttribution {
}

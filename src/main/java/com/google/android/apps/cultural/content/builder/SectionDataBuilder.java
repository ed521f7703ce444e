/*
 * Wraps a tour stop's info and its section index into a SectionData, passing both straight to the
 * constructor.
 */
package com.google.android.apps.cultural.content.builder;

import com.google.android.apps.cultural.content.SectionData;
import com.google.protos.micro.cultural;

/**
 * Builder for {@link SectionData} instances.
 */
public class SectionDataBuilder {
    public static SectionData build(int sectionIndex, cultural.TourStopInfo tourStopInfo) {
        return new SectionData(tourStopInfo, sectionIndex);
    }
}

package com.google.api.services.proximitybeacon.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Model definition for FeatureIdProto: the identifier of a map feature.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the Google Proximity Beacon API.
 * </p>
 */
public final class FeatureIdProto extends GenericJson {

  @Override
  public FeatureIdProto set(String fieldName, Object value) {
    return (FeatureIdProto) super.set(fieldName, value);
  }

  @Override
  public FeatureIdProto clone() {
    return (FeatureIdProto) super.clone();
  }

}

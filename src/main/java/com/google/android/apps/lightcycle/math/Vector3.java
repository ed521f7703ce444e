package com.google.android.apps.lightcycle.math;

/** A vector in 3D space. */
public class Vector3 {

  public float x;
  public float y;
  public float z;

  public Vector3(float x, float y, float z) {
    this.x = x;
    this.y = y;
    this.z = z;
  }

  public void subtract(Vector3 other) {
    x -= other.x;
    y -= other.y;
    z -= other.z;
  }

  public float dot(Vector3 other) {
    return x * other.x + y * other.y + z * other.z;
  }

  public float length() {
    return (float) Math.sqrt(dot(this));
  }

  /** Scales the vector to length 1; a zero vector stays zero. */
  public void normalize() {
    float length = length();
    if (length > 0) {
      x /= length;
      y /= length;
      z /= length;
    }
  }

  @Override
  public String toString() {
    return "(" + x + ", " + y + ", " + z + ")";
  }
}

// Stand-in for ML Kit face detection's com.google.mlkit.vision.face.Face (not served by the
// registry): a detected face with its bounding box in image coordinates.
package com.google.mlkit.vision.face

import android.graphics.Rect

class Face(val boundingBox: Rect)

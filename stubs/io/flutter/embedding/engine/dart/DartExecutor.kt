/* Stand-in for Flutter's DartExecutor: no Dart runs here; it only holds the messenger that the channels use. */
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}

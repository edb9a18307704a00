// Stand-in for the Flutter engine's Dart executor: no Dart runs, it only carries the messenger.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}

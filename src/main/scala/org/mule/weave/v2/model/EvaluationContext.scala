package org.mule.weave.v2.model

import java.io.Closeable

import scala.collection.mutable.ArrayBuffer

/**
 * Created by the caller for a run: readers register here what must be closed when the run ends.
 */
class EvaluationContext extends Closeable {

  private val closeables = ArrayBuffer[Closeable]()

  def registerCloseable[T <: Closeable](closeable: T): T = {
    closeables += closeable
    closeable
  }

  override def close(): Unit = {
    closeables.foreach(_.close())
    closeables.clear()
  }
}

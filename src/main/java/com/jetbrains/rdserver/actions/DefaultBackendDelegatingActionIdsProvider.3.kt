package com.jetbrains.rdserver.actions

import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray

class DefaultBackendDelegatingActionIdsProvider : BackendDelegatingActionIdsProvider {

  companion object {
    @JvmStatic
    private val exceptionType: MethodType
      get() {
        // Call sites in the exception slots must match this (Object, long, long) ->
        // RuntimeException type exactly, because the type check in site and invokeExact both
        // compare against it.
        return MethodType.methodType(RuntimeException::class.java,Any::class.java,java.lang.Long.TYPE,java.lang.Long.TYPE)
      }

    // Each call site is linked once into its slot, then invoked through the cached CallSite.
    @JvmStatic
    private fun exceptionFromSlot3(value: Any?, first: Long, second: Long): RuntimeException {
      // A filled slot is reused, so the bootstrap runs at most once per successful link for each
      // slot, apart from a possible race between threads on first use.
      var linked = CallSiteLinkage.slots[3]
      if (linked == null) {
        linked = try {
          // The name "w" and the expected type are passed to the bootstrap together with the
          // lookup. site reads the type back as arguments[2], so this argument order must not
          // change.
          CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "w", exceptionType), null)
        } catch (error: LinkageError) {
          // A link failure is stored in the slot like a success. Later calls rethrow the same
          // error from get instead of running the bootstrap again.
          CallSiteLinkage.keep(3, null, error)
        }
      }
      try {
        // invokeExact needs the call's static type to equal the target type exactly, so the
        // RuntimeException cast and the (Any?, Long, Long) arguments are required. Widening or
        // boxing them would throw WrongMethodTypeException.
        return (linked.get() as CallSite).target.invokeExact(value, first, second) as RuntimeException
      } catch (thrown: Throwable) {
        // Whatever the target throws, including checked exceptions, leaves this method unchanged
        // and unwrapped.
        throw CallSiteLinkage.pass<Throwable>(thrown)
      }
    }

    @JvmStatic
    private fun exceptionFromSlot4(value: Any?, first: Long, second: Long): RuntimeException {
      var linked = CallSiteLinkage.slots[4]
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "w", exceptionType), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(4, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(value, first, second) as RuntimeException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass<Throwable>(thrown)
      }
    }

    @JvmStatic
    private fun exceptionFromSlot5(value: Any?, first: Long, second: Long): RuntimeException {
      var linked = CallSiteLinkage.slots[5]
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "w", exceptionType), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(5, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(value, first, second) as RuntimeException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass<Throwable>(thrown)
      }
    }

    /**
     * Same linking scheme as the exception slots, but for a two-long call site. The Boolean cast
     * fixes the return type that invokeExact checks.
     */
    @JvmStatic
    private fun checkFromSlot6(first: Long, second: Long): Boolean {
      var linked = CallSiteLinkage.slots[6]
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "w", checkType), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(6, null, error)
        }
      }
      try {
        // Changing this cast or the argument types alters the call's type, and invokeExact then
        // rejects it at run time.
        return (linked.get() as CallSite).target.invokeExact(first, second) as Boolean
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass<Throwable>(thrown)
      }
    }

    @JvmStatic
    private fun exceptionFromSlot7(value: Any?, first: Long, second: Long): RuntimeException {
      var linked = CallSiteLinkage.slots[7]
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "w", exceptionType), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(7, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(value, first, second) as RuntimeException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass<Throwable>(thrown)
      }
    }

    @JvmStatic
    private fun exceptionFromSlot8(value: Any?, first: Long, second: Long): RuntimeException {
      var linked = CallSiteLinkage.slots[8]
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "w", exceptionType), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(8, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(value, first, second) as RuntimeException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass<Throwable>(thrown)
      }
    }

    @JvmStatic
    private fun exceptionFromSlot9(value: Any?, first: Long, second: Long): RuntimeException {
      var linked = CallSiteLinkage.slots[9]
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "w", exceptionType), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(9, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(value, first, second) as RuntimeException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass<Throwable>(thrown)
      }
    }

    @JvmStatic
    private fun exceptionFromSlot10(value: Any?, first: Long, second: Long): RuntimeException {
      var linked = CallSiteLinkage.slots[10]
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "w", exceptionType), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(10, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(value, first, second) as RuntimeException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass<Throwable>(thrown)
      }
    }

    @JvmStatic
    private fun exceptionFromSlot11(value: Any?, first: Long, second: Long): RuntimeException {
      var linked = CallSiteLinkage.slots[11]
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "w", exceptionType), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(11, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(value, first, second) as RuntimeException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass<Throwable>(thrown)
      }
    }

    @JvmStatic
    private fun exceptionFromSlot12(value: Any?, first: Long, second: Long): RuntimeException {
      var linked = CallSiteLinkage.slots[12]
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "w", exceptionType), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(12, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(value, first, second) as RuntimeException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass<Throwable>(thrown)
      }
    }

    @JvmStatic
    private fun exceptionFromSlot13(value: Any?, first: Long, second: Long): RuntimeException {
      var linked = CallSiteLinkage.slots[13]
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "w", exceptionType), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(13, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(value, first, second) as RuntimeException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass<Throwable>(thrown)
      }
    }

    @JvmStatic
    private fun exceptionFromSlot14(value: Any?, first: Long, second: Long): RuntimeException {
      var linked = CallSiteLinkage.slots[14]
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "w", exceptionType), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(14, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(value, first, second) as RuntimeException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass<Throwable>(thrown)
      }
    }

    @JvmStatic
    private fun exceptionFromSlot15(value: Any?, first: Long, second: Long): RuntimeException {
      var linked = CallSiteLinkage.slots[15]
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "w", exceptionType), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(15, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(value, first, second) as RuntimeException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass<Throwable>(thrown)
      }
    }

    @JvmStatic
    private fun exceptionFromSlot16(value: Any?, first: Long, second: Long): RuntimeException {
      var linked = CallSiteLinkage.slots[16]
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "w", exceptionType), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(16, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(value, first, second) as RuntimeException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass<Throwable>(thrown)
      }
    }

    @JvmStatic
    private fun exceptionFromSlot17(value: Any?, first: Long, second: Long): RuntimeException {
      var linked = CallSiteLinkage.slots[17]
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "w", exceptionType), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(17, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(value, first, second) as RuntimeException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass<Throwable>(thrown)
      }
    }

    @JvmStatic
    private fun checkFromSlot18(first: Long, second: Long): Boolean {
      var linked = CallSiteLinkage.slots[18]
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(18, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "w", checkType), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(18, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(first, second) as Boolean
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass<Throwable>(thrown)
      }
    }

    @JvmStatic
    private fun exceptionFromSlot19(value: Any?, first: Long, second: Long): RuntimeException {
      var linked = CallSiteLinkage.slots[19]
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(19, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "w", exceptionType), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(19, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(value, first, second) as RuntimeException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass<Throwable>(thrown)
      }
    }

    @JvmStatic
    private fun exceptionFromSlot20(value: Any?, first: Long, second: Long): RuntimeException {
      var linked = CallSiteLinkage.slots[20]
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(20, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "w", exceptionType), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(20, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(value, first, second) as RuntimeException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass<Throwable>(thrown)
      }
    }

    @JvmStatic
    private fun exceptionFromSlot21(value: Any?, first: Long, second: Long): RuntimeException {
      var linked = CallSiteLinkage.slots[21]
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(21, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "w", exceptionType), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(21, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(value, first, second) as RuntimeException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass<Throwable>(thrown)
      }
    }

    @JvmStatic
    private fun exceptionFromSlot22(value: Any?, first: Long, second: Long): RuntimeException {
      var linked = CallSiteLinkage.slots[22]
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(22, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "w", exceptionType), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(22, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(value, first, second) as RuntimeException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass<Throwable>(thrown)
      }
    }

    @JvmStatic
    private fun exceptionFromSlot23(value: Any?, first: Long, second: Long): RuntimeException {
      var linked = CallSiteLinkage.slots[23]
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(23, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "w", exceptionType), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(23, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(value, first, second) as RuntimeException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass<Throwable>(thrown)
      }
    }

    @JvmStatic
    private fun exceptionFromSlot24(value: Any?, first: Long, second: Long): RuntimeException {
      var linked = CallSiteLinkage.slots[24]
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(24, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "w", exceptionType), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(24, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(value, first, second) as RuntimeException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass<Throwable>(thrown)
      }
    }
  }

  // Holds a linked call site, or the linkage error that stopped it from being linked.
  private class CallSiteLinkage private constructor(
    private val value: Any?,
    private val error: LinkageError?
  ) {
    companion object {
      /**
       * There are 25 cells, indices 0 to 24. This companion uses slots 3 to 24, so any new slot
       * index has to stay below 25.
       */
      val slots = AtomicReferenceArray<CallSiteLinkage>(25)

      @JvmStatic
      fun keep(cell: Int, value: Any?, error: LinkageError?): CallSiteLinkage {
        // Only the first writer wins. If two threads link the same slot at once, the loser's
        // result is dropped.
        slots.compareAndSet(cell, null, CallSiteLinkage(value, error))
        // The slot is re-read rather than returning the new object, so every racing thread ends up
        // using the same stored linkage.
        return slots.get(cell)
      }

      /**
       * arguments is expected as (lookup, name, type), and arguments[2] must be the MethodType the
       * caller will invoke with.
       */
      @JvmStatic
      fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any {
        try {
          // The result is checked for type and shape before it is stored, so a slot never holds a
          // CallSite of the wrong type.
          val made = bootstrap.invokeWithArguments(*arguments)
          if (made !is CallSite) {
            throw ClassCastException()
          }
          // A target whose type differs from the requested one is rejected now, rather than
          // failing later at invokeExact.
          if (made.target.type() != arguments[2]) {
            throw WrongMethodTypeException()
          }
          return made
        } catch (error: Error) {
          throw error
        } catch (thrown: Throwable) {
          // Any non-Error failure is reported as a BootstrapMethodError, which is a LinkageError,
          // so the callers' catch can cache it in the slot.
          throw BootstrapMethodError(thrown)
        }
      }

      /**
       * Resolves a constant through a bootstrap that must take a Lookup first and at least two
       * parameters.
       */
      @JvmStatic
      fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
        try {
          if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java
          ) {
            throw BootstrapMethodError()
          }
          // The identity handle on arguments[2] casts the bootstrap result to the requested class.
          // A value of the wrong type fails here, and that failure is wrapped as
          // BootstrapMethodError.
          return MethodHandles.identity(arguments[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*arguments))
        } catch (error: Error) {
          throw error
        } catch (thrown: Throwable) {
          throw BootstrapMethodError(thrown)
        }
      }

      /**
       * Converts a reflective failure into the matching LinkageError.
       */
      @JvmStatic
      fun failure(thrown: ReflectiveOperationException): LinkageError {
        // An existing LinkageError cause is returned as is, so it is not wrapped twice.
        if (thrown.cause is LinkageError) {
          return thrown.cause as LinkageError
        }
        // IncompatibleClassChangeError is the fallback. The checks below replace it for the three
        // specific exception kinds; each kind matches at most one of them.
        var error: LinkageError = IncompatibleClassChangeError(thrown.message)
        if (thrown is IllegalAccessException) {
          error = IllegalAccessError(thrown.message)
        }
        if (thrown is NoSuchMethodException) {
          error = NoSuchMethodError(thrown.message)
        }
        if (thrown is NoSuchFieldException) {
          error = NoSuchFieldError(thrown.message)
        }
        // The cause chain points at the deepest known cause: the original cause when there is one,
        // otherwise the reflective exception itself.
        error.initCause(if (thrown.cause == null) thrown else thrown.cause)
        return error
      }

      // Rethrows any throwable unchanged.
      @JvmStatic
      fun <T : Throwable> pass(thrown: Throwable): RuntimeException {
        // T is erased, so this cast never fails at run time. That is how a checked Throwable can
        // be thrown without being declared.
        @Suppress("UNCHECKED_CAST")
        throw thrown as T
      }
    }

    fun get(): Any? {
      // A cached error is thrown on every call, not just the first, so a failed slot keeps failing
      // the same way.
      if (error != null) {
        throw error
      }
      return value
    }
  }
}

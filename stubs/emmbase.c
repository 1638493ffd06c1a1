/*
 * Stand-in for libemmbase.so, the SDK's base native library. IMClient loads it after libMQ, but
 * no Java code of the SDK calls into it, so it exports nothing.
 */

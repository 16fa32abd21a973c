#include <dlfcn.h>
typedef int (*plugin_fn)(int *values, int count);

#include <string.h>
#include "../include/plugin.h"
#include "../include/common.h"

int service_median_cpu(int *values, int count);

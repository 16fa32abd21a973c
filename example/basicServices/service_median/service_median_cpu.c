#include <stdlib.h>
#include <math.h>
#include "service_median.h"

int service_median_cpu(int *values, int count) {
    return values[count / 2];
}

// Stand-in for the platform framework's route table (com.taurus.core.routes), which no registry serves; the
// robot extension registers no route.
package com.taurus.core.routes;

public class Routes {
}

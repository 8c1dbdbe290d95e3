/* Stand-in for the native "chilkat" library that D200Handler loads: an empty shared library, built by Maven for the tests. */

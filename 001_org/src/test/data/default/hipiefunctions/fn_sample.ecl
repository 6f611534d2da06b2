// shared ECL functions

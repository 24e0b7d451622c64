# Reads "x,y" lines and prints "x+y,x//y"; y = 0 prints "n/a", which no number type parses.
import sys

for line in sys.stdin:
    x, y = [int(v) for v in line.strip().split(",")]
    print("%d,%s" % (x + y, x // y if y else "n/a"))

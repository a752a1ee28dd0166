[playlist]
File1=/stream
Title1=Live Radio
Length1=-1
NumberOfEntries=1
Version=2
